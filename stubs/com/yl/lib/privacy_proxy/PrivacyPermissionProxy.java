// Stand-in for the privacy proxy's permission calls: each hands its call on to the Android call it wraps.
package com.yl.lib.privacy_proxy;

import android.app.Activity;

public class PrivacyPermissionProxy {
    public static class Proxy {
        public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
