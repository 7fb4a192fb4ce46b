/*
 * Replays pen points with the same drain as DrawNoteActivity. On each broadcast, or 10 ms after
 * onStart, drawData takes points off the front of FlutterLantalixPenPlugin.recies_data, draws each
 * on dv_draw, adds it to store_data and groups it in point_list by paper type and page id. The
 * isReciesdata flag marks a drain in progress. onCreate first logs the x value of every point in
 * Constant.historyPointList, and onDestroy unregisters both receivers and resets the shared
 * Constant and plugin flags.
 */
package com.alrato.bpendemojava.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrilor.bpen.model.PointData;
import com.alrato.bpendemojava.common.Constant;
import com.alrato.bpendemojava.view.DrawView;
import com.example.flutter_lantalix_pen.FlutterLantalixPenPlugin;
import com.example.flutter_lantalix_pen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Replay screen. It drains the same shared FlutterLantalixPenPlugin.recies_data queue as
 * DrawNoteActivity. It shows no page number or battery level, and its back button finishes only
 * itself.
 */
public class DrawRecordActivity extends BaseActivity {


    public static List<PointData> pointDataList = new ArrayList<PointData>();


    /**
     * Set only while drawData runs; the DBUFF and STOREDBUFF cases skip their drain while it is
     * set.
     */
    boolean isReciesdata = false;

    float c_width = 0;
    float c_height = 0;


    /**
     * Nothing here changes these two values, so every point is drawn in blue with width 1, passed
     * beside the point's own line width.
     */
    int cr = Color.BLUE;
    int penwidth = 1;

    /**
     * Given to dv_draw.initDraw in onCreate.
     */
    HashMap<String, Bitmap> bmp_list = new HashMap<String, Bitmap>();
    HashMap<String, Bitmap> normalbmp_list = new HashMap<String, Bitmap>();

    DrawView dv_draw;

    TextView title_back;
    TextView title_color;
    private BroadcastReceiver closeActivityReceiver;
    int[] colors = {Color.BLUE, Color.GREEN, Color.RED, Color.BLACK, Color.YELLOW, Color.GRAY};



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerCloseActivityReceiver();
        setContentView(R.layout.activity_draw_record);
        System.out.println("处理接收到的数据");
        // Constant.historyPointList must be non-null here, as the for-each loop dereferences it;
        // the loop only prints each x value.
        for (PointData point: Constant.historyPointList
             ) {
            System.out.println("处理接收到的数据");
            System.out.println(point.get_x());
        }
        title_back = findViewById(R.id.title_back);
        dv_draw = findViewById(R.id.dv_draw);

        dv_draw.initDraw(bmp_list);

        c_width = getWindowManager().getDefaultDisplay().getWidth();//获取宽度(像数)
        c_height = getWindowManager().getDefaultDisplay().getHeight();//获取高度（像数）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // finish() leaves DrawNoteActivity, when it opened this screen, in view again with its
        // receiver still registered.
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("返回");
                finish();
            }
        });

        dv_draw.setVisibility(View.VISIBLE);

    }


    @Override
    protected void onStart() {
        super.onStart();
        Constant.isdrawshow = true;
        // Same timing as the live screen: on the main looper, about 10 ms after each onStart, it
        // runs the plugin query and, on Android O and later, a drain.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dv_draw.postInvalidate();
                System.out.println("绘制层初始化完成");
                //  10毫秒后发指令查看补发数据
                FlutterLantalixPenPlugin.queryPoint(0, 1244817277L);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    drawData();
                }
            }
        }, 10);
    }

    /**
     * Result lies in [min, max); for example, (3, 1) gives 1 or 2. If max is not above min,
     * nextInt throws.
     */
    public static int getRandomint(int max, int min) {
        Random random = new Random();
        int r = random.nextInt(max - min);
        return min + r;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hides the whole task instead of finishing, so this screen keeps its receivers and
        // keeps draining the shared queue.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            //  moveTaskToBack使整个任务在后台运行
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "ACTION_RECIEVE_DBUFF":
                    //接收点阵数据
                    Log.d("onDraw ", "drawData isReciesdata " + isReciesdata);
                    if (!isReciesdata) {
                        drawData();
                    }
                    break;
                case "ACTION_RECIEVE_POW":
                    //接收电量
                    final Bundle bdPow = intent.getExtras();
                    if (bdPow != null) {
                        int pow = bdPow.getInt("pow");
                    }
                    break;
                case "ACTION_RECIEVE_STOREDBUFF":
                    //接收点阵数据
                    Log.d("onDraw ", "drawData ACTION_RECIEVE_STOREDBUFF " + isReciesdata);
                    if (!isReciesdata) {
                        final Bundle bd2 = intent.getExtras();
                        if (bd2 != null) {
                            String pageno = bd2.getString("pageno");
                            // pageno is looked up in this screen's point_list and in
                            // DataStoreActivity.point_list. The latter must hold it, since addAll
                            // throws NullPointerException on a null collection.
                            if (point_list.containsKey(pageno)) {
                                List<PointData> point_datalist = point_list.get(pageno);
                                point_datalist.clear();
                                FlutterLantalixPenPlugin.recies_data.addAll(DataStoreActivity.point_list.get(pageno));
                            } else {
                                point_list.put(pageno, new ArrayList<PointData>());
                                FlutterLantalixPenPlugin.recies_data.addAll(DataStoreActivity.point_list.get(pageno));
                            }
                            if (FlutterLantalixPenPlugin.recies_data.size() > 0) {
                                drawData();
                            }
                        }
                    }

                    break;
                case "ACTION_DRAW_VIEW_INIT":
                    System.out.println("ACTION_DRAW_VIEW_INIT");
                    dv_draw.postInvalidate();
                    Constant.isdrawViewInit = true;
                    break;
                // Runs drawData even if a drain is marked as in progress.
                case "draw_history_data":
                    System.out.println("绘制历史数据");
                    drawData();
                    dv_draw.postInvalidate();

                    break;

            }
        }
    };

    //Intent intentFilter  主要是用于过滤Activity、Service接受的Intent参数信息。
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_RECIEVE_DBUFF");
        intentFilter.addAction("ACTION_RECIEVE_POW");
        intentFilter.addAction("ACTION_RECIEVE_STOREDBUFF");
        intentFilter.addAction("ACTION_DRAW_VIEW_INIT");
        intentFilter.addAction("draw_history_data");
        return intentFilter;
    }


    int strokeindex = 0;

    /**
     * Page of the last drawn point. It is empty at start, so the first drawn point creates its
     * page list.
     */
    String page_type = "";
    String page_id = "";
    HashMap<String, ArrayList<PointData>> point_list = new HashMap<String, ArrayList<PointData>>();

    //绘制点阵数据
    public void drawData() {
        Log.e("onDraw ", "onDrawdrawData start " + FlutterLantalixPenPlugin.recies_data.size());
        isReciesdata = true;
        while (FlutterLantalixPenPlugin.recies_data.size() > 0) {
            PointData data = FlutterLantalixPenPlugin.recies_data.get(0);
            if (data != null) {
                Log.d("onDrawdrawData ", data.get_x() + "," + data.get_y() + "," + data.getlinewidth() + "," + data.isStroke_start() + "," + data.isStroke_end());
            }
            //跳过纸张类型为27的点
            if (data != null && data.getPaper_type() == 27) {
                FlutterLantalixPenPlugin.recies_data.remove(0);
                continue;
            }
            // Only points inside a stroke are drawn and stored; stroke-end and null entries are
            // removed without being drawn.
            if (data != null && !data.isStroke_end()) {
                dv_draw.drawBmpPoint(data, cr, penwidth, data.getlinewidth());

                // Example: points on pages 5_3, 5_4, then 5_3 again add two keys and call
                // changePage on the return to 5_3.
                if (!page_type.equals("" + data.getPaper_type()) || !page_id.equals("" + data.getPage_id())) {
                    page_type = "" + data.getPaper_type();
                    page_id = "" + data.getPage_id();

                    if (!point_list.containsKey(page_type + "_" + page_id)) {
                        ArrayList<PointData> new_point_list = new ArrayList<PointData>();
                        point_list.put(page_type + "_" + page_id, new_point_list);
                    } else {
                        changePage();
                    }
                }
                point_list.get(page_type + "_" + page_id).add(data);
                //保存数据
                FlutterLantalixPenPlugin.store_data.add(data);
                // Unlike the live screen, no page label is updated before the point leaves the
                // queue.
                FlutterLantalixPenPlugin.recies_data.remove(0);
            } else {
                Log.d("onDraw ", "drawData 笔画结束 4");
                FlutterLantalixPenPlugin.recies_data.remove(0);
            }
        }
        isReciesdata = false;
    }


    /**
     * Posts a task on this thread's looper that logs the timestamp of each point under the page
     * key captured now. The task runs no earlier than the return of the current drain.
     */
    public void changePage() {
        final String key = page_type + "_" + page_id;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("onDraw ", "changePage22 " + key);

                if (point_list.containsKey(key)) {
                    List<PointData> pl = point_list.get(key);
                    for (int i = 0; i < pl.size(); i++) {
                        Log.d("onDraw ", "changePage33 " + i + "  " + pl.get(i).getTime_stamp());
                    }

                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resets Constant.isdrawshow, Constant.isdrawViewInit and the plugin's
        // queryHistoryPointDone, which DrawNoteActivity also uses, so closing the replay clears
        // them even while the live screen is open.
        unregisterReceiver(mGattUpdateReceiver);
        Constant.isdrawshow = false;
        if (closeActivityReceiver != null) {
            unregisterReceiver(closeActivityReceiver);
        }
        //  重置查看历史数据全局变量
        Constant.isdrawViewInit = false;
        FlutterLantalixPenPlugin.queryHistoryPointDone = false;
    }

    /**
     * Listens for ACTION_CLOSE_DRAW_ACTIVITY, the broadcast that DrawNoteActivity's back button
     * sends, so that button closes this screen too. On Android S and later, broadcasts from other
     * apps do not reach it.
     */
    private void registerCloseActivityReceiver() {
        closeActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ACTION_CLOSE_DRAW_ACTIVITY")) {
                    // 关闭当前页面
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter("ACTION_CLOSE_DRAW_ACTIVITY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerReceiver(closeActivityReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeActivityReceiver, filter);
        }
    }
}
