/*
 * Builds the Flutter platform view for pen drawing and feeds it points. Each create call replaces
 * the shared static view. About 10 ms later it converts the "pointList" maps from Flutter to
 * PointData, queues them in recies_data and, on API 26 and above, drains the queue through
 * drawData. drawData draws each point that is not a stroke end on the shared view and files it
 * under a "paperType_pageId" key in point_list. It also appends the point to store_data. All
 * drawing state is static, so it is shared by every factory and view, and drawData relies on
 * create having set dv_draw first.
 */
package com.example.flutter_lantalix_pen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dalrilor.bpen.model.PointData;
import com.alrato.bpendemojava.view.NormalView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public NativeViewFactory(BinaryMessenger messenger) {
        // StandardMessageCodec decodes Flutter's creation arguments into Map and List values,
        // which create then casts.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    /**
     * The view from the latest create call; the returned PlatformView reads this field each time
     * getView is called.
     */
    public static NormalView dv_draw;

    /**
     * page_type and page_id hold the page of the most recently drawn point as strings, and
     * together they form the point_list key.
     */
    static String page_id = "";
    static String page_type = "";

    /**
     * Points grouped by page; for example, paper type 5 and page 12 are stored under "5_12".
     */
    static HashMap<String, ArrayList<PointData>> point_list = new HashMap<>();

    static boolean isReciesdata = false;
    static int cr = Color.BLUE;
    static int penwidth = 1;

    /**
     * recies_data is the pending queue that drawData drains from the front; store_data collects
     * every point that was drawn.
     */
    public static List<PointData> store_data = new ArrayList<>(),recies_data=new ArrayList<>();

    int strokeindex = 0;

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        List<HashMap<String, Object>> pointList;

        // Null args and args without "pointList" both give an empty list, so the delayed task
        // converts and draws nothing.
        if (args != null) {
            Map<String, Object> paramMap = (Map<String, Object>) args;


            // Only printed; if the key is absent, this prints "null".
            String initMessage = (String) paramMap.get("initMessage");
            System.out.println("Received init message from Flutter: " + initMessage);

            if (paramMap.containsKey("pointList")) {
                pointList = (List<HashMap<String, Object>>) paramMap.get("pointList");
            } else {
                pointList = new ArrayList<>();
            }
        } else {
            pointList = new ArrayList<>();
        }


        dv_draw = new NativeView(context);

        dv_draw.findViewById(R.id.draw_view);
        HashMap<String, Bitmap> bitmaps = new HashMap<>();
        dv_draw.initDraw(bitmaps);
        dv_draw.postInvalidate();

        List<HashMap<String, Object>> points = pointList;
        // Runs at least 10 ms later on the looper of the thread that called create, after this
        // method has returned the view.
        new Handler().postDelayed(() -> {
            // Flutter is notified through the plugin's static channel before any points are
            // converted.
            FlutterLantalixPenPlugin.channel.invokeMethod("sendToFlutter", "Message from Android");

            List<PointData> convertedList = new ArrayList<>();
            for (HashMap<String, Object> map : points) {
                PointData pointData = FlutterLantalixPenPlugin.mapToPointData(map);
                convertedList.add(pointData);
            }
            // Appended after any points still queued, so the older points are drawn first.
            recies_data.addAll(convertedList);
            // Below API 26, drawData is not called and the converted points stay in recies_data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                drawData();
            }
        }, 10);


        return new PlatformView() {
            @Override
            public View getView() {
                return dv_draw;
            }

            @Override
            public void dispose() {
            }
        };
    }

    /**
     * Each pass of the loop removes exactly one element from the front of recies_data, so the loop
     * ends once the queue is empty.
     */
    public static void drawData(){
        dv_draw.postInvalidate();
        Log.e("onDraw ", "onDrawdrawData start "+recies_data.size());
        isReciesdata = true;
        while (recies_data.size() > 0) {

            PointData point = recies_data.get(0);
            if (point != null) {
                Log.d("onDrawdrawData ", point.get_x() +","+point.get_y()+","+point.getlinewidth()+","+ point.isStroke_start()+","+ point.isStroke_end());
            }
            // Points of paper type 27 are dropped without being drawn or stored.
            if (point.getPaper_type() == 27) {
                // skip points of paper type 27
                recies_data.remove(0);
                continue;
            }
            // Stroke-end points are removed from the queue but not drawn or stored.
            if (point != null && !point.isStroke_end()) {
                Log.d("onDraw ", "drawBmpPoint");
                // Uses the shared colour cr and width penwidth together with the point's own line
                // width.
                dv_draw.drawNormalBmpPoint(point, cr, penwidth, point.getlinewidth());
                // A page change happens when the type or id differs from the previous point. A new
                // key gets an empty list, while a key seen before triggers changePage. For
                // example, points on 5_12, then 5_13, then 5_12 again call changePage for "5_12"
                // on the third point.
                if (!page_type.equals("" + point.getPaper_type()) || !page_id.equals("" + point.getPage_id())) {
                    page_type = "" + point.getPaper_type();
                    page_id = "" + point.getPage_id();
                    if (!point_list.containsKey(page_type + "_" + page_id)) {
                        point_list.put(page_type + "_" + page_id, new ArrayList<PointData>());
                    } else {
                        changePage();
                    }
                }
                // The key is present here, because it was either just created or already existed.
                point_list.get(page_type + "_" + page_id).add(point);

                        store_data.add(point);
                        recies_data.remove(0);

            }else {
                Log.d("onDraw ", "drawData 笔画结束 1");
                recies_data.remove(0);
            }

        }
        isReciesdata = false;

    }

    /**
     * Logs the stored timestamps of the page current at the call, on the main thread once the
     * current drain is done.
     */
    public static void changePage() {

        // The key is read before posting, so later page switches during the drain do not change
        // which page gets logged.
        final String key = page_type + "_" + page_id;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("onDraw ", "changePage22" + " " + key);
                if (point_list.containsKey(key)) {
                    for (int i = 0; i < point_list.get(key).size(); i++) {
                        Log.d("onDraw ", "changePage33" + " " + i + "  " + point_list.get(key).get(i).getTime_stamp());

                    }

                }


            }
        });
    }
}
