/*
 * A NormalView subclass that adds only a constructor passing the context to NormalView.
 */
package com.example.flutter_lantalix_pen;

import android.content.Context;

import com.alrato.bpendemojava.view.NormalView;

public class NativeView extends NormalView {
    public NativeView(Context context) {
        super(context);
    }

}
