/*
 * Loads the user's subsidy records from the server into a list that a SwipeRefreshLayout can
 * reload. initview creates the handler, the adapter and the refresh listener. initdate runs at
 * start and on every swipe: it shows the spinner and posts the user id. The handler stops the
 * spinner and, when the status is 200 and the data is a JSON array, refills the shared subsidies
 * list in place and notifies the adapter.
 */
package com.garrerex.androidworkweb.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.adpter.SubsidyAdapter;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.entity.SubsidyFac;
import com.garrerex.androidworkweb.utils.Common;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class MyRecommendActivity extends BaseActivity {
  
    private static final int GET_RECFRIEND_SUCCES = 0x0001;
    private Handler handler;
    /**
     * Shared with SubsidyAdapter; it is only cleared and refilled, never reassigned, so the
     * adapter keeps seeing the same list.
     */
    private ArrayList<SubsidyFac> subsidies=new ArrayList<>();
    private SwipeRefreshLayout refresh_layout;
    private FloatingActionButton fab;
    private RecyclerView last_month_subsidy;
    private SubsidyAdapter subsidyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recmmond);
        // initview must run first, because initdate uses refresh_layout and passes the handler.
        initview();
        displaybackbtn();
        initdate();
    }

    private void initdate() {
        //显示刷新
        refresh_layout.setRefreshing(true);
        //联网加载
        HashMap<String, String> parms = getparms();
        // Records are requested for the user id that the application object holds.
        parms.put("cid",getappliction().getUserId(this));
        postdata(handler, Common.my_subsidy,parms,GET_RECFRIEND_SUCCES);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    private void initview() {
        handler=new Handler(){
            // Stops the spinner before looking at the message, so a reply with any code or status
            // ends the refresh.
            @Override
            public void handleMessage(Message msg) {
                //隐藏刷新
                if (refresh_layout.isRefreshing()){
                    refresh_layout.setRefreshing(false);
                }
				CommonInfo commonInfo = getGson().fromJson((String) msg.obj, CommonInfo.class);
                switch (msg.what) {
                    case GET_RECFRIEND_SUCCES:
                        if (commonInfo.getStatus()==200){
                            // A data field that is not an array, even with status 200, keeps the
                            // old list and shows a parse-error toast.
                            if (commonInfo.getData().isJsonArray()){
                                // An anonymous TypeToken subclass keeps the generic type
                                // ArrayList<SubsidyFac> so Gson can build the list elements.
                                Type type = new TypeToken<ArrayList<SubsidyFac>>() {
                                }.getType();
                                // Because the list is cleared before adding, a refresh replaces
                                // the rows instead of appending; for example, three rows followed
                                // by a reply with two leaves two.
                                ArrayList<SubsidyFac> subsidie = getGson().fromJson(commonInfo.getData(), type);
                                //先清空再添加
                                subsidies.clear();
                                subsidies.addAll(subsidie);
                                subsidyAdapter.notifyDataSetChanged();
                            }else {
                                Toast.makeText(MyRecommendActivity.this,"数据解析出错",Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        refresh_layout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // The spinner cycles through these four colours.
        refresh_layout.setColorSchemeResources(
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light);
        last_month_subsidy = (RecyclerView) findViewById(R.id.my_rec_list);
        last_month_subsidy.setLayoutManager(new LinearLayoutManager(this));
        subsidyAdapter = new SubsidyAdapter(this,subsidies);
        last_month_subsidy.setAdapter(subsidyAdapter);
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe posts a new request, and the handler clears the spinner when the
                // reply arrives.
                initdate();
            }
        });
    }
}
