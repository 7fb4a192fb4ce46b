/*
 * Checks the classroom plug-in's flutter_lantalix_tcic method channel through a fresh HostDevice
 * in each test. It covers the platform version answer, the refusal of initX5 when no licence is
 * granted, and loginLiveRoom starting TCICClassActivity. Every call goes through
 * device.flutter.call with a plain HashMap of arguments. The login test then lets the start run
 * and inspects the config and the view the classroom shows.
 */
package com.lantalix.flutter_lantalix_tcic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.tcic.TCICClassConfig;
import com.tencent.tcic.pages.TCICClassActivity;

import example.HostDevice;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcicPluginTest {
    static final String TCIC = "flutter_lantalix_tcic";
    final HostDevice device = new HostDevice();

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        assertEquals("Android 15", device.flutter.call(TCIC, "getPlatformVersion", null));
    }

    @Test
    public void initX5IsRefusedWithoutAGrantedLicence() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("licenseKey", "any-key");
        assertEquals(false, device.flutter.call(TCIC, "initX5", args));
    }

    @Test
    public void loginLiveRoomOpensTheClassroomWithTheGivenClass() {
        HashMap<String, Object> args = new HashMap<>();
        // schoolId goes in as a string and must come out in the config as the int 1024.
        args.put("schoolId", "1024");
        // 3000000001 is larger than Integer.MAX_VALUE (2147483647), so the config must keep it as
        // a long for the digits to survive.
        args.put("classId", 3000000001L);
        args.put("userId", "student-7");
        args.put("token", "token-7");
        // The integer 1 must become the boolean true in the config.
        args.put("preferPortrait", 1);
        // The call answers an empty string; the start has only been requested at this point, and
        // the classroom is in front only after pass(0).
        assertEquals("", device.flutter.call(TCIC, "loginLiveRoom", args));
        assertNull(shadowOf(device.app).peekNextStartedActivityForResult().options);
        device.pass(0);

        TCICClassActivity classroom = (TCICClassActivity) device.front();
        TCICClassConfig config = classroom.getIntent().getParcelableExtra("tcic_init_config", TCICClassConfig.class);
        assertEquals(1024, config.schoolId);
        assertEquals(3000000001L, config.classId);
        assertEquals("student-7", config.userId);
        assertEquals("token-7", config.token);
        assertTrue(config.preferPortrait);
        // The classroom's first content child is expected to be a TextView that sums up the
        // config.
        View shown = ((ViewGroup) classroom.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("school 1024, class 3000000001, user student-7", ((TextView) shown).getText().toString());
    }
}
