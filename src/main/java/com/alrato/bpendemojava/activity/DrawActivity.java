/*
 * Shows pen strokes from the pen plugin on two drawing views and sends page-turn requests back to
 * Flutter. One receiver takes broadcasts for new data, stored data, battery level and view
 * readiness, and a second receiver finishes the activity on request. New points wait in the
 * plugin's shared recies_data queue. drawData takes them from the head of that queue, draws each
 * one on both views, files it under a paper-type and page key in point_list, and copies it into
 * the plugin's store_data. Going back to a page already seen schedules changePage, which replays
 * that page's points on the normal view.
 */
package com.alrato.bpendemojava.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalrilor.bpen.model.PointData;
import com.alrato.bpendemojava.common.Constant;
import com.alrato.bpendemojava.common.DialogCommon;
import com.alrato.bpendemojava.view.DrawView;
import com.alrato.bpendemojava.view.NormalView;
import com.example.flutter_lantalix_pen.FlutterLantalixPenPlugin;
import com.example.flutter_lantalix_pen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class DrawActivity extends BaseActivity {
    TextView title_clean;

    TextView title_back;

    TextView title_page_last;
    TextView title_page_next;

    TextView txt_pageno;

    TextView title_color;

    TextView txt_pow;

    DrawView dv_draw;

    NormalView dv_normaldraw;

    /**
     * True while drawData is taking points from the queue; the data receiver skips drawing while
     * it is set.
     */
    boolean isReciesdata = false;

    /**
     * Display width and height in pixels, read once in onCreate.
     */
    float c_width = 0, c_height = 0;

    /**
     * Stroke colour passed to every draw call; it starts blue and changes only through the colour
     * title's random pick.
     */
    int cr = Color.BLUE;

    RadioGroup rg_mode;

    RadioGroup rg_linewidth;

    RadioButton rbtn_realtime;

    RadioButton rbtn_batchtime;

    /**
     * Width chosen in the line-width group, from 1 to 5, passed to the views together with each
     * point's own line width.
     */
    int penwidth = 1;

    /**
     * Bitmap maps handed to each view's initDraw in onCreate, one map per view.
     */
    HashMap<String, Bitmap> bmp_list = new HashMap();

    HashMap<String, Bitmap> normalbmp_list = new HashMap();

    int[] colors = {Color.BLUE, Color.GREEN, Color.RED, Color.BLACK, Color.YELLOW, Color.GRAY};

    /**
     * Paper type and page id of the last drawn point, as strings; they stay empty until the first
     * point is drawn, so the page buttons send empty values before that.
     */
    String page_type = "";

    String page_id = "";

    /**
     * Points drawn so far, keyed by paper type and page id joined with an underscore, for example
     * "5_2"; changePage replays from this map.
     */
    HashMap<String, ArrayList<PointData>> point_list = new HashMap<>();

    private BroadcastReceiver closeActivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The close receiver is registered before the layout is set and is unregistered in
        // onDestroy, so it covers the whole life of the activity.
        registerCloseActivityReceiver();
        setContentView(R.layout.activity_draw);
        dv_draw = findViewById(R.id.dv_draw);
        dv_normaldraw = findViewById(R.id.dv_normaldraw);
        title_color = findViewById(R.id.title_color);
        txt_pow = findViewById(R.id.txt_pow);
        txt_pageno = findViewById(R.id.txt_pageno);
        title_clean = findViewById(R.id.title_clean);
        title_back = findViewById(R.id.title_back);
        title_page_last = findViewById(R.id.txt_page_last);
        title_page_next = findViewById(R.id.txt_page_next);

        View title = findViewById(R.id.title_1);
        // Invisible alone would keep the header's space, so its height is also set to zero.
        title.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams ap = title.getLayoutParams();
        ap.height = 0;
        title.setLayoutParams(ap);

        rg_mode = findViewById(R.id.rg_mode);
        // The mode group stays hidden, so only code changes its checked button: the clear dialog
        // and the stored-data handler flip it to swap the visible view.
        rg_mode.setVisibility(View.INVISIBLE);
        rg_linewidth = findViewById(R.id.rg_linewidth);
        rbtn_realtime = findViewById(R.id.rbtn_realtime);
        rbtn_batchtime = findViewById(R.id.rbtn_batchtime);
        // 初始化画笔
        dv_draw.initDraw(bmp_list);
        dv_normaldraw.initDraw(normalbmp_list);

        // 获取屏幕分辨率，用于绘制笔迹屏幕比例
        c_width = getWindowManager().getDefaultDisplay().getWidth();
        c_height = getWindowManager().getDefaultDisplay().getHeight();

        // On newer Android versions the not-exported flag keeps other apps from delivering these
        // actions; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        title_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks one of the six colours at random, so the new colour can be the same as the
                // current one.
                Random rd = new Random();
                int size = colors.length;
                int index = rd.nextInt(size);
                cr = colors[index];

            }
        });

        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through a broadcast handled by closeActivityReceiver, which calls
                // finish.
                Intent intent = new Intent("ACTION_CLOSE_DRAW_ACTIVITY");
                sendBroadcast(intent);
            }
        });

        rg_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Exactly one of the two views is visible: sdk mode shows dv_draw, and any other
                // id shows dv_normaldraw.
                if (checkedId == R.id.rbtn_sdkdraw) {
                    dv_normaldraw.setVisibility(View.GONE);
                    dv_draw.setVisibility(View.VISIBLE);

                } else {
                    dv_normaldraw.setVisibility(View.VISIBLE);
                    dv_draw.setVisibility(View.GONE);
                }
            }
        });
        rg_linewidth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                if (id == R.id.rbtn_line_1) {
                    penwidth = 1;
                } else if (id == R.id.rbtn_line_2) {
                    penwidth = 2;
                } else if (id == R.id.rbtn_line_3) {
                    penwidth = 3;
                } else if (id == R.id.rbtn_line_4) {
                    penwidth = 4;
                } else if (id == R.id.rbtn_line_5) {
                    penwidth = 5;
                } else {
                    // Any id that matches no button, including -1 when the check is cleared, falls
                    // back to width 1.
                    penwidth = 1;
                }
            }
        });
        title_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogCommon.Builder customBuild = new DialogCommon.Builder(DrawActivity.this);
                customBuild.setTitle("确定清除数据？");
                customBuild.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both canvases are cleared, then the hidden mode group is flipped so its
                        // listener swaps which view is shown.
                        dv_normaldraw.cleanCanvas();
                        dv_draw.cleanCanvas();
                        if (rg_mode.getCheckedRadioButtonId() == R.id.rbtn_normaldraw) {
                            rg_mode.check(R.id.rbtn_sdkdraw);
                        } else {
                            rg_mode.check(R.id.rbtn_normaldraw);
                        }
                        dialog.dismiss();
                    }
                });

                customBuild.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                customBuild.create().show();
            }
        });
        title_page_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a page_change event with the current page_type, page_id and direction
                // through the plugin's static event sink, which is used directly.
                HashMap map = new HashMap();
                map.put("type", "page_change");
                HashMap<String, String> map1 = new HashMap();
                map1.put("page_type", page_type);
                map1.put("page_id", page_id);
                map1.put("page_change_type", "page_last");
                map.put("value", map1);
                FlutterLantalixPenPlugin.eventChannel.success(map);
            }
        });
        title_page_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same event as the previous-page button, with page_next as the direction.
                HashMap map = new HashMap();
                map.put("type", "page_change");
                HashMap<String, String> map1 = new HashMap();
                map1.put("page_type", page_type);
                map1.put("page_id", page_id);
                map1.put("page_change_type", "page_next");
                map.put("value", map1);
                FlutterLantalixPenPlugin.eventChannel.success(map);
            }
        });
        // The normal view is shown first; the mode listener can change this later.
        dv_normaldraw.setVisibility(View.VISIBLE);
        dv_draw.setVisibility(View.GONE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the drawing screen as shown; onDestroy sets the flag back to false.
        Constant.isdrawshow = true;
        // Both views are invalidated 500 ms after start, through a handler on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dv_draw.postInvalidate();
                dv_normaldraw.postInvalidate();
            }
        }, 500);
    }

    /**
     * 获取（upper-lower)的随机数
     */
    public static int getRandomint(int upper, int lower) {
        // Returns a value from lower up to upper minus one; for example, upper 10 and lower 3 give
        // 3 to 9. Upper must be greater than lower, because nextInt rejects a bound of zero or
        // less.
        Random rd = new Random();
        return lower + rd.nextInt(upper - lower);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the task to the background instead of finishing, so the activity and its
            // drawn state stay alive; only the close broadcast ends it.
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        // The four actions handled by mGattUpdateReceiver; the close action has its own receiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_RECIEVE_DBUFF");
        intentFilter.addAction("ACTION_RECIEVE_POW");
        intentFilter.addAction("ACTION_RECIEVE_STOREDBUFF");
        intentFilter.addAction("ACTION_DRAW_VIEW_INIT");
        return intentFilter;
    }

    /**
     * 接收sdk传输的数据
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_RECIEVE_DBUFF":{
                    Log.d("onDraw ", "drawData isReciesdata " + isReciesdata);
                    // 开始绘制笔迹
                    if (!isReciesdata) {
                        drawData();
                    }
                    break;
                }
                case "ACTION_RECIEVE_STOREDBUFF":{
                    Log.d("onDraw ", "drawData ACTION_RECIEVE_STOREDBUFF " + isReciesdata);
                    // 保存的数据
                    if (!isReciesdata) {
                        // Stored points for the page named by the pageno extra are copied from
                        // DataStoreActivity's list into the shared queue and drawn. An existing
                        // entry for that key in this activity's point_list is emptied first, and a
                        // missing entry is added empty.
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            String page_no = bundle.getString("pageno");
                            if (point_list.containsKey(page_no)) {
                                point_list.get(page_no).clear();
                                FlutterLantalixPenPlugin.recies_data.addAll(DataStoreActivity.point_list.get(page_no));
                            } else {
                                point_list.put(page_no, new ArrayList<>());
                                FlutterLantalixPenPlugin.recies_data.addAll(DataStoreActivity.point_list.get(page_no));
                            }
                            if (FlutterLantalixPenPlugin.recies_data.size() > 0) {
                                // 开始绘制笔迹
                                drawData();
                            }
                            // After the stored data is drawn, flipping the hidden mode group swaps
                            // the visible view.
                            if (rg_mode.getCheckedRadioButtonId() == R.id.rbtn_normaldraw) {
                                rg_mode.check(R.id.rbtn_sdkdraw);
                            } else {
                                rg_mode.check(R.id.rbtn_normaldraw);
                            }
                        }

                    }
                }
                break;
                case "ACTION_RECIEVE_POW": {
                    // 获取笔端电量
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // getInt gives 0 when the pow extra is absent.
                        int pow = bundle.getInt("pow");
                        txt_pow.setText("电量:" + pow);
                    }
                }
                    break;
                case "ACTION_DRAW_VIEW_INIT": {
                    System.out.println("ACTION_DRAW_VIEW_INIT");
                    // Both views are redrawn and the shared flag records that they are ready;
                    // onDestroy clears the flag.
                    dv_draw.postInvalidate();
                    dv_normaldraw.postInvalidate();
                    Constant.isdrawViewInit = true;
                }
                    break;
            }
        }
    };

    int strokeindex = 0;

    /**
     * 绘制笔迹数据
     */
    public void drawData() {

        // Works on the calling thread, always reading and removing index 0, so points are handled
        // in arrival order until the queue is empty.
        Log.e("onDraw ", "onDrawdrawData start " + FlutterLantalixPenPlugin.recies_data.size());
        // While this flag is set, the data receiver skips drawing until the current run finishes.
        isReciesdata = true;

        while (FlutterLantalixPenPlugin.recies_data.size() > 0) {
            // 将第一条数据放入笔迹UI进行绘制
            PointData point = FlutterLantalixPenPlugin.recies_data.get(0);
            if (point != null) {
                Log.d("onDrawdrawData ", point.get_x() + "," + point.get_y() + "," + point.getlinewidth() + "," + point.isStroke_start() + "," + point.isStroke_end());
            }
            // Points of paper type 27 are removed without being drawn or stored.
            if (point.getPaper_type() == 27) {
                // 取走该纸张类型的数据，不做绘制
                FlutterLantalixPenPlugin.recies_data.remove(0);
                continue;
            }
            // Stroke-end points are also dropped without being drawn or stored, so a page list
            // holds only drawn points.
            if (point == null || point.isStroke_end()) {
                Log.d("onDraw ", "drawData 笔画结束 3");
                FlutterLantalixPenPlugin.recies_data.remove(0);
                continue;
            }
            // Every remaining point is drawn on both views, visible or not, with the current
            // colour and width, so switching mode shows the same strokes.
            dv_draw.drawBmpPoint(point, cr, penwidth, point.getlinewidth());
            dv_normaldraw.drawNormalBmpPoint(point, cr, penwidth, point.getlinewidth());
            // 更新页数
            if (!page_type.equals("" + point.getPaper_type()) || !page_id.equals("" + point.getPage_id())) {
                // 更新页数
                page_type = "" + point.getPaper_type();
                page_id = "" + point.getPage_id();
                // Example: points on 5_2 and then 5_3 create two empty lists; a later point back
                // on 5_2 finds its key and calls changePage, which replays 5_2 after this run
                // ends.
                if (!point_list.containsKey(page_type + "_" + page_id)) {
                    point_list.put(page_type + "_" + page_id, new ArrayList<>());
                } else {
                    changePage();
                }
            }
            // The key always exists here, because it was created just above or on an earlier
            // visit.
            point_list.get(page_type + "_" + page_id).add(point);
            //将数据包存储起来，以备笔迹重现
            FlutterLantalixPenPlugin.store_data.add(point);
            //显示页码
            txt_pageno.setText("页码:" + point.getPage_id());

            // Removal comes last, so the head point stays queued until it has been drawn and
            // stored.
            FlutterLantalixPenPlugin.recies_data.remove(0);

        }
        isReciesdata = false;

    }

    //笔记换页
    public void changePage() {
        //回调笔记数据并进行笔记换页展示
        final String key = page_type + "_" + page_id;
        // The key is captured now, so a later change of page_type or page_id does not redirect the
        // replay.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("onDraw ", "changePage22 " + key);
                // Runs on the main thread once the current drain is done, for the page current
                // at the call. It replays every stored point of that page with the current colour
                // and width, then refreshes once.
                if (point_list.containsKey(key)) {
                    for (int i = 0; i < point_list.get(key).size(); i++) {
                        Log.d("onDraw ", "changePage33 " + i + "  " + point_list.get(key).get(i).getTime_stamp());

                        // Each stored point is passed with its own line width and its index within
                        // the page.
                        dv_normaldraw.drawBgNormalBmp(point_list.get(key).get(i), cr, penwidth, point_list.get(key).get(i).getlinewidth(), i);
                    }
                    dv_normaldraw.refreshcanvas();

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are removed, the shown and view-ready flags are
        // reset, and the plugin's queryHistoryPointDone flag is cleared.
        unregisterReceiver(mGattUpdateReceiver);
        Constant.isdrawshow = false;
        if(closeActivityReceiver != null){
            unregisterReceiver(closeActivityReceiver);
        }
        Constant.isdrawViewInit = false;
        FlutterLantalixPenPlugin.queryHistoryPointDone = false;
    }
    private void registerCloseActivityReceiver() {
        closeActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Finishes on the close action sent by the back title.
                if (intent.getAction().equals("ACTION_CLOSE_DRAW_ACTIVITY")) {
                    // 关闭当前页面
                    finish();
                }
            }
        };

        // 注册广播接收器
        IntentFilter intentFilter = new IntentFilter("ACTION_CLOSE_DRAW_ACTIVITY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerReceiver(closeActivityReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeActivityReceiver, intentFilter);
        }
    }
}
