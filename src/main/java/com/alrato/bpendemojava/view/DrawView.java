/*
 * Renders pen points into per-page bitmaps and displays the page most recently drawn on.
 * drawBmpPoint picks the bitmap for the point's page, creating it at screen size when new, and
 * drawOn joins the point to lastPoint on that bitmap. onDraw then copies the current page's bitmap
 * onto the view. Because initDraw can hand in the caller's map, pages drawn here are also held by
 * the caller.
 */
package com.alrato.bpendemojava.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.alrato.bpendemojava.common.Constant;
import com.dalrilor.bpen.model.PointData;

import java.util.HashMap;

/**
 * Draws pen points into one bitmap per page, kept in the map handed to initDraw under
 * "paperType_pageId", and shows the page of the last point. A stroke's points are joined by lines
 * in the given colour, penwidth times the point's line width wide.
 */
public class DrawView extends View {
    /**
     * Replaced wholesale by initDraw; pages drawn before that call stay in the old map.
     */
    HashMap<String, Bitmap> bmp_list = new HashMap<>();
    String page = "";
    /**
     * The previous point of the current stroke on the current page; when it is null, the next
     * point starts as a dot.
     */
    PointData lastPoint;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Makes the init broadcast go out only once, on the first non-zero size, however often the
     * view is resized later.
     */
    boolean isInitSent = false;

    public DrawView(Context context) {
        super(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initDraw(HashMap<String, Bitmap> bmp_list) {
        this.bmp_list = bmp_list;
    }

    public void drawBmpPoint(PointData point, int color, int penwidth, float linewidth) {
        // For example, paper type 0 and page 12 give the key "0_12".
        String key = point.getPaper_type() + "_" + point.getPage_id();
        if (!key.equals(page)) {
            page = key;
            // A new page forgets the last point, so no line is drawn from one page onto another.
            lastPoint = null;
        }
        drawOn(pageBitmap(key), point, color, penwidth, linewidth);
        // postInvalidate may be called from a non-UI thread; the redraw happens later on the UI
        // thread.
        postInvalidate();
    }

    /** Joins the point to the stroke's last one, or starts the stroke with a dot. */
    void drawOn(Bitmap bitmap, PointData point, int color, int penwidth, float linewidth) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // For example, penwidth 3 and linewidth 2.0 give a 6-pixel stroke.
        paint.setStrokeWidth(penwidth * linewidth);
        Canvas canvas = new Canvas(bitmap);
        // A stroke start draws a dot even when a previous point exists, so separate strokes are
        // never joined.
        if (lastPoint == null || point.isStroke_start()) {
            canvas.drawPoint(point.get_x(), point.get_y(), paint);
        } else {
            canvas.drawLine(lastPoint.get_x(), lastPoint.get_y(), point.get_x(), point.get_y(), paint);
        }
        lastPoint = point;
    }

    /** The page's bitmap, made the size of the screen on the page's first point. */
    Bitmap pageBitmap(String key) {
        Bitmap bitmap = bmp_list.get(key);
        if (bitmap == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Sized from the display metrics, not the view, so points beyond the screen's pixel
            // range are clipped.
            bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
            bmp_list.put(key, bitmap);
        }
        return bitmap;
    }

    public void cleanCanvas() {
        // Pages are erased but kept, so their keys and sizes remain.
        for (Bitmap bitmap : bmp_list.values()) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        lastPoint = null;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips the zero sizes reported before layout.
        if (!isInitSent && w > 0 && h > 0) {
            isInitSent = true;
            getContext().sendBroadcast(new Intent(Constant.ACTION_DRAW_VIEW_INIT));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until the first point sets a page, no bitmap is found and nothing is drawn.
        Bitmap bitmap = bmp_list.get(page);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
