/*
 * Shows live pen strokes. Broadcasts from the pen plugin trigger drawData, which takes points off
 * the front of the plugin's shared recies_data list one at a time. Each point is drawn on dv_draw
 * with the current color and width, appended to the plugin's store_data and grouped in point_list
 * by paper type and page id. The isReciesdata flag is raised for the length of a drain so the
 * realtime and stored-data broadcasts skip starting another. Title-bar buttons pick a random
 * color, clear the canvas, open DrawRecordActivity, or broadcast a close request. onStart raises
 * Constant.isdrawshow and, 10 ms later, asks the plugin for points and drains the queue, while
 * onDestroy unregisters both receivers and resets the shared Constant and plugin flags.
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
import com.example.flutter_lantalix_pen.FlutterLantalixPenPlugin;
import com.example.flutter_lantalix_pen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Screen that draws pen points as they arrive: it drains the shared
 * FlutterLantalixPenPlugin.recies_data queue into dv_draw and files each drawn point under a
 * "paperType_pageId" key.
 */
public class DrawNoteActivity extends BaseActivity {


    public static List<PointData> pointDataList = new ArrayList<PointData>();
    /**
     * True only while drawData loops. The ACTION_RECIEVE_DBUFF and ACTION_RECIEVE_STOREDBUFF cases
     * check it and skip their drain while it is set, but draw_history_data does not.
     */
    boolean isReciesdata = false;

    float c_width = 0;
    float c_height = 0;


    /**
     * Stroke color for points drawn from now on; the color button changes it, and points already
     * drawn keep theirs.
     */
    int cr = Color.BLUE;
    /**
     * Width from the radio group, 1 to 5, passed to drawBmpPoint beside each point's own line
     * width.
     */
    int penwidth = 1;

    /**
     * Handed to dv_draw.initDraw in onCreate, so the view works with this map.
     */
    HashMap<String, Bitmap> bmp_list = new HashMap<String, Bitmap>();
    HashMap<String, Bitmap> normalbmp_list = new HashMap<String, Bitmap>();

    DrawView dv_draw;
    TextView txt_pageno;
    TextView txt_pow;
    TextView title_color;
    TextView title_clean;
    RadioGroup rg_linewidth;
    RadioButton rbtn_realtime;
    RadioButton rbtn_batchtime;
    TextView title_back;
    TextView title_redraw;
    private BroadcastReceiver closeActivityReceiver;
    /**
     * Palette for the color button; a random pick may repeat the current color.
     */
    int[] colors = {Color.BLUE, Color.GREEN, Color.RED, Color.BLACK, Color.YELLOW, Color.GRAY};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerCloseActivityReceiver();
        setContentView(R.layout.activity_draw_note);
        title_back = findViewById(R.id.title_back);

        dv_draw = findViewById(R.id.dv_draw);
        title_color = findViewById(R.id.title_color);
        txt_pageno = findViewById(R.id.txt_pageno);
        txt_pow = findViewById(R.id.txt_pow);
        title_clean = findViewById(R.id.title_clean);
        title_redraw = findViewById(R.id.title_redraw);
        View title = findViewById(R.id.title_1);
        // Hidden and squeezed to zero height, because INVISIBLE alone would still reserve the
        // view's space in the layout.
        title.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
        layoutParams.height = 0;
        title.setLayoutParams(layoutParams);
        rg_linewidth = findViewById(R.id.rg_linewidth);
        rbtn_realtime = findViewById(R.id.rbtn_realtime);
        rbtn_batchtime = findViewById(R.id.rbtn_batchtime);

        // Runs in onCreate, ahead of the first drain, which onStart posts with a delay.
        dv_draw.initDraw(bmp_list);

        c_width = getWindowManager().getDefaultDisplay().getWidth();//获取宽度(像数)
        c_height = getWindowManager().getDefaultDisplay().getHeight();//获取高度（像数）
        // On Android S and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it. It stays registered until onDestroy, also while the task is
        // in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        title_color.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int size = colors.length;
                // nextInt(6) gives an index from 0 to 5, one per entry of colors.
                int r = (new Random()).nextInt(size);
                cr = colors[r];
            }
        });
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every receiver registered for this action finishes its activity, so a
                // DrawRecordActivity that is still alive closes as well.
                Intent closeIntent = new Intent("ACTION_CLOSE_DRAW_ACTIVITY");
                sendBroadcast(closeIntent);
                //  通知关闭当前页面
            }
        });
        //设置单选按钮点击触发事件

        rg_linewidth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //group：当前按钮组对象，checkedId：选中按钮ID
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the five buttons to widths 1 to 5; any other id, including -1 when the
                // group is cleared, falls back to 1.
                if (checkedId == R.id.rbtn_line_1) {
                    penwidth = 1;
                } else if (checkedId == R.id.rbtn_line_2) {
                    penwidth = 2;
                } else if (checkedId == R.id.rbtn_line_3) {
                    penwidth = 3;
                } else if (checkedId == R.id.rbtn_line_4) {
                    penwidth = 4;
                } else if (checkedId == R.id.rbtn_line_5) {
                    penwidth = 5;
                } else {
                    penwidth = 1;
                }
            }
        });

        title_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogCommon.Builder builder = new DialogCommon.Builder(DrawNoteActivity.this);
                builder.setTitle("确定清除数据？");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the canvas is wiped. point_list, the plugin's store_data and the
                        // current page key stay as they were, so the current page keeps gathering
                        // points.
                        dv_draw.cleanCanvas();
                        dialog.dismiss();


                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();


            }

        });
        //重绘按钮处理的结果
        title_redraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The replay screen starts on top while this activity stays alive with its
                // receiver registered. Both screens then receive the same broadcasts, and
                // whichever drains first empties the shared queue.
                Intent intent = new Intent(mContext, DrawRecordActivity.class);
                mContext.startActivity(intent);//启动recordactivity
            }
        });
        dv_draw.setVisibility(View.VISIBLE);

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Raised on every start, including returns from the background, and lowered only in
        // onDestroy.
        Constant.isdrawshow = true;
        // The Handler binds to the main looper here, so the refresh, the plugin query and the
        // drain run on the UI thread about 10 ms after onStart.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dv_draw.postInvalidate();
                System.out.println("绘制层初始化完成");
                //  10毫秒后发指令查看补发数据
                FlutterLantalixPenPlugin.queryPoint(0, 1244817277L);
                // The queue is drained right away only on Android O and later; on older versions
                // drawing waits for the next broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    drawData();
                }
            }
        }, 10);
    }

    /**
     * Returns a value from min up to max minus one, e.g. getRandomint(10, 5) gives 5 to 9. max
     * must exceed min, otherwise Random.nextInt throws IllegalArgumentException.
     */
    public static int getRandomint(int max, int min) {
        Random random = new Random();
        int r = random.nextInt(max - min);
        return min + r;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background instead of finishing, so onDestroy does not
        // run and both receivers keep drawing incoming points.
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
                    // Skips the drain while one is in progress; the points stay in the queue, and
                    // the running loop continues until the queue is empty.
                    if (!isReciesdata) {
                        drawData();
                    }
                    break;
                case "ACTION_RECIEVE_POW":
                    //接收电量
                    final Bundle bdPow = intent.getExtras();
                    if (bdPow != null) {
                        // A missing "pow" extra reads as 0, the Bundle default, and is shown as
                        // such.
                        int pow = bdPow.getInt("pow");
                        txt_pow.setText("电量:" + pow);
                    }

                    break;
                case "ACTION_RECIEVE_STOREDBUFF":
                    //接收点阵数据
                    Log.d("onDraw ", "drawData ACTION_RECIEVE_STOREDBUFF " + isReciesdata);
                    if (!isReciesdata) {
                        final Bundle bd2 = intent.getExtras();
                        if (bd2 != null) {
                            String pageno = bd2.getString("pageno");
                            // pageno is looked up both in this screen's point_list, whose keys are
                            // "paperType_pageId", and in DataStoreActivity.point_list. The local
                            // list under that key is emptied or created, then every stored point
                            // for it is queued again. DataStoreActivity.point_list must hold
                            // pageno, since addAll throws NullPointerException on a null
                            // collection.
                            if (point_list.containsKey(pageno)) {
                                List<PointData> point_datalist = point_list.get(pageno);
                                point_datalist.clear();
                                FlutterLantalixPenPlugin.recies_data.addAll(DataStoreActivity.point_list.get(pageno));
                            } else {
                                point_list.put(pageno, new ArrayList<PointData>());
                                FlutterLantalixPenPlugin.recies_data.addAll(DataStoreActivity.point_list.get(pageno));
                            }
                            // The queued points then pass through drawData, which draws them and
                            // appends them again under their own paper type and page id.
                            if (FlutterLantalixPenPlugin.recies_data.size() > 0) {
                                drawData();
                            }
                        }
                    }

                    break;
                case "ACTION_DRAW_VIEW_INIT":
                    System.out.println("ACTION_DRAW_VIEW_INIT");
                    dv_draw.postInvalidate();
                    // Set here and cleared in the onDestroy of either draw screen.
                    Constant.isdrawViewInit = true;
                    break;
                // Drains without checking isReciesdata, then schedules a redraw of the view.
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
     * Together with page_id, the key of the page the last drawn point was on. Both start empty, so
     * the first drawn point always counts as a page change.
     */
    String page_type = "";
    String page_id = "";
    /**
     * Points drawn on each page, keyed "paperType_pageId"; for example, paper type 5 and page 12
     * give "5_12". Entries are kept for the activity's lifetime.
     */
    HashMap<String, ArrayList<PointData>> point_list = new HashMap<String, ArrayList<PointData>>();

    //绘制点阵数据
    public void drawData() {
        Log.e("onDraw ", "onDrawdrawData start " + FlutterLantalixPenPlugin.recies_data.size());
        // The loop always reads and removes index 0, so points are handled in arrival order. Every
        // path through the loop removes one entry, which is what ends it.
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
            // Null entries and stroke-end points are dropped without being drawn or stored; only
            // points inside a stroke reach the canvas.
            if (data != null && !data.isStroke_end()) {
                dv_draw.drawBmpPoint(data, cr, penwidth, data.getlinewidth());

                // The key is rebuilt only when paper type or page id differs from the previous
                // drawn point. Trace: points on 5_3, then 5_4, then 5_3 again create lists for 5_3
                // and 5_4, and on the third switch they find 5_3 present and call changePage.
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
                // The current key always has a list here: it was either created above or already
                // present, and page_type and page_id change only inside that block.
                point_list.get(page_type + "_" + page_id).add(data);
                //保存数据
                FlutterLantalixPenPlugin.store_data.add(data);
                // Shows the page id of the latest drawn point.
                txt_pageno.setText("页码:" + data.getPage_id());
                FlutterLantalixPenPlugin.recies_data.remove(0);
            } else {
                Log.d("onDraw ", "drawData 笔画结束 2");
                FlutterLantalixPenPlugin.recies_data.remove(0);
            }
        }
        isReciesdata = false;
    }


    /**
     * Logs the timestamps of the points stored under the current page key, on the main thread
     * once the current drain is done.
     */
    public void changePage() {
        // The key is captured now, so the posted task logs the page that was current when posted,
        // even if later points switch pages. The list itself may have grown by the time the task
        // runs.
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

        // Destroying this screen resets the shared flags below even if DrawRecordActivity is still
        // showing.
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
     * Any activity of this app that sends ACTION_CLOSE_DRAW_ACTIVITY finishes this screen, including
     * this screen's own back button.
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
