/*
 * Adds replay drawing to DrawView, writing into a page's bitmap without redrawing the view.
 */
package com.alrato.bpendemojava.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

import com.dalrilor.bpen.model.PointData;

/**
 * DrawView that can also replay a stored page: drawBgNormalBmp draws without refreshing, starting
 * the page afresh at index 0, and refreshcanvas shows the result.
 */
public class NormalView extends DrawView {
    public NormalView(Context context) {
        super(context);
    }

    public NormalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawNormalBmpPoint(PointData point, int color, int penwidth, float linewidth) {
        drawBmpPoint(point, color, penwidth, linewidth);
    }

    public void drawBgNormalBmp(PointData point, int color, int penwidth, float linewidth, int index) {
        Bitmap bitmap = pageBitmap(point.getPaper_type() + "_" + point.getPage_id());
        // Index 0 wipes the page and forgets the last point, so a replayed page never mixes with
        // earlier ink.
        if (index == 0) {
            bitmap.eraseColor(Color.TRANSPARENT);
            lastPoint = null;
        }
        // The page that onDraw shows does not change here, and nothing is redrawn until
        // refreshcanvas is called.
        drawOn(bitmap, point, color, penwidth, linewidth);
    }

    public void refreshcanvas() {
        postInvalidate();
    }
}
