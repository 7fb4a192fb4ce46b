// Stand-in for the privacy proxy's system calls: each hands its call on to the Android call it wraps.
package com.yl.lib.privacy_proxy;

import android.os.Environment;

import java.io.File;

public class PrivacyProxyCall {
    public static class Proxy {
        public static File getExternalStorageDirectory() {
            return Environment.getExternalStorageDirectory();
        }
    }
}
