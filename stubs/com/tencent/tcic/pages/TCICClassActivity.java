// Stand-in for the classroom SDK's class screen: a plain Activity that shows the class it was given.
package com.tencent.tcic.pages;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.tcic.TCICClassConfig;

public class TCICClassActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TCICClassConfig config = getIntent().getParcelableExtra("tcic_init_config", TCICClassConfig.class);
        TextView text = new TextView(this);
        text.setText("school " + config.schoolId + ", class " + config.classId + ", user " + config.userId);
        setContentView(text);
        if (config.preferPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
