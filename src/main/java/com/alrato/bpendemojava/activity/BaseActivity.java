/*
 * Base for the app's screens: keeps the most recently created activity in a static context, and
 * wires an optional title-bar back button to clickback, which finishes the screen unless a
 * subclass overrides it.
 */
package com.alrato.bpendemojava.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.example.flutter_lantalix_pen.R;

public class BaseActivity extends Activity {

    public static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    ImageView back;

    public void initView() {
        back = findViewById(R.id.title_back);
        // Layouts without a title_back view get no back handler.
        if (null != back)
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickback();
                }
            });

    }

    public void clickback() {
        finish();
    }
}
