/*
 * Lists stored pen data grouped by page and opens the drawing screen for a chosen group. initView
 * splits FlutterLantalixPenPlugin.store_data into runs of consecutive points on the same paper
 * type and page. It keeps each run's key in pagelist and the run's points in the static
 * point_list, and the list shows one row per key. Tapping a row brings DrawActivity forward and
 * later broadcasts that key.
 */
package com.alrato.bpendemojava.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.dalrilor.bpen.model.PointData;
import com.example.flutter_lantalix_pen.FlutterLantalixPenPlugin;
import com.example.flutter_lantalix_pen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataStoreActivity extends BaseActivity {
    TextView title_back;
    ListView lst;

    /**
     * Run keys in the order found, which is also the row order of the list.
     */
    List<String> pagelist = new ArrayList<>();
    String pageno_now = "";
    String pageno_now_index = "";
    /**
     * Static, so other screens can look up a run's points by the key that is broadcast.
     */
    public static HashMap<String, ArrayList<PointData>> point_list = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datastore);
        initView();
    }


    @Override
    public void initView() {
        lst = findViewById(R.id.lst);
        title_back = findViewById(R.id.title_back);
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Group stored points into consecutive runs per page; each run gets its own indexed key
        for (int i = 0; i < FlutterLantalixPenPlugin.store_data.size(); i++) {
            PointData data = FlutterLantalixPenPlugin.store_data.get(i);
            String  pageno = data.getPaper_type()+"_"+data.getPage_id();
            // pageno_now starts empty and a page key always contains an underscore, so the first
            // point always opens a run. The suffix is the number of runs so far: pages A, A, B, A
            // give keys A_0, B_1, A_2, so a page revisited later gets its own run.
            if(!pageno_now.equals(pageno)){
                Log.d("DataStoreActivity","DataStoreActivitypageno "+pageno);
                pageno_now = pageno;
                pageno_now_index = pageno_now +"_"+pagelist.size();
            }
            // The key is new only at a run's first point, which creates its list; later points of
            // the run append to it.
            if(!pagelist.contains(pageno_now_index)){
                pagelist.add(pageno_now_index);
                point_list.put(pageno_now_index,new ArrayList<>());
                point_list.get(pageno_now_index).add(data);
            }else{
                point_list.get(pageno_now_index).add(data);
            }
        }

        initlist();
    }


    public void initlist() {

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setSmoothScrollbarEnabled(true);
        manager.setAutoMeasureEnabled(true);
        lst.setAdapter(ladapter);
    }
    BaseAdapter ladapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return pagelist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // mContext is the static set in BaseActivity.onCreate, the most recently created
            // activity.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_datastore, parent, false);
            final String p_no = pagelist.get(position);
            TextView tx_name = view.findViewById(R.id.tx_name);
            tx_name.setText(pagelist.get(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DataStoreActivity.this, DrawActivity.class);
                    // REORDER_TO_FRONT brings an existing DrawActivity in the task to the front
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    // The broadcast is sent 3000 ms after startActivity, so DrawActivity has time
                    // to come up before the page key arrives.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("ACTION_RECIEVE_STOREDBUFF");
                            intent.putExtra("pageno", p_no);
                            sendBroadcast(intent);
                        }
                    }, 3000);

                }
            });
            return view;
        }
    };
}
