/*
 * Loads the native bbbdraw1.3 library when the class loads, then on create keeps the application
 * context for getInstance and calls FileUtil.createFold.
 */
package com.alrato.bpendemojava;

import android.app.Application;
import android.content.Context;

import com.alrato.bpendemojava.common.FileUtil;

public class application extends Application {
    private static Context mContext;
    static {
        System.loadLibrary("bbbdraw1.3");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this.getApplicationContext();
        FileUtil.createFold();

    }

    public static Context getInstance() {
        return mContext;
    }

}
