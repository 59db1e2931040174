/*
 * Shows a paged, searchable list of factories fetched from the server, and also handles login,
 * registration, verification codes and agent lookup. Every request goes through postdata with one
 * message code, and all replies come back to a single Handler. The handler parses each reply as
 * CommonInfo, stops the refresh and load spinners and any progress dialog, then switches on the
 * code. Pull-down resets the page index to 1 and pull-up moves to the next page. Text in the
 * search box filters the loaded factories into templist, which is shown with its own adapter.
 */
package com.garrerex.androidworkweb.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.activity.BaseActivity;
import com.garrerex.androidworkweb.activity.InviteFriendActivity;
import com.garrerex.androidworkweb.adpter.FactoryAdapter;
import com.garrerex.androidworkweb.entity.Agent;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.entity.Factory;
import com.garrerex.androidworkweb.entity.User;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.SharedPreferencesUtils;
import com.garrerex.androidworkweb.view.AgentDailog;
import com.garrerex.androidworkweb.view.LoginDailog;
import com.garrerex.androidworkweb.view.MyProgressDialog;
import com.garrerex.androidworkweb.view.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class MainFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private BaseActivity activity;
    private RecyclerView factorylist;
    private FactoryAdapter factoryAdapter;
    private ArrayList<Factory> list;
    private SwipeRefreshLayout refresh_layout;
    private EditText searchview;
    /**
     * Scratch list with two uses: it holds a freshly parsed page before the page is merged into
     * list, and it holds the search matches. Each use clears it first.
     */
    private ArrayList<Factory> templist = new ArrayList<Factory>();
    /** set once the factory list has been loaded **/
    private boolean getdata;
    /** listener handle and code **/
    private Handler handler;
    /**
     * Each request passes one of these codes to postdata, and the handler tells replies apart by
     * msg.what. Common.NET_ERROR shares the same switch, so none of these values may equal it, or
     * the duplicate case labels will not compile.
     */
    private static final int GETFAC_SUCCES = 0x0000;
    private static final int LOGIN_SUCCES = 0x0001;
    private static final int REGIST_SUCCES = 0x0002;
    private static final int CODE_SUCCES = 0x0003;
    private static final int GETAGENT_SUCCES =0x0004;

    /** page index **/
    private int index = 1;
    /** myprogreesdialog **/
    private MyProgressDialog myProgressDialog;
    /**
     * Created by the invite button only when the user is not logged in. The LOGIN_SUCCES and
     * REGIST_SUCCES cases call methods on it.
     */
    private LoginDailog dailog;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once a load has succeeded, the view inflated earlier is returned with its list and
        // adapter, and nothing is inflated or fetched again.
        if(!getdata){
            view = inflater.inflate(R.layout.main_fragement,null);
            initview(view);
            initdate();
        }
       // Runs on every call, including when the cached view is returned, so the agent is requested
       // each time the view is created.
       initagent();
        return view;
    }

    private void initagent() {
        // For a user who is not logged in, no request is sent and agent stays null.
        if(activity.getappliction().islogin(activity)){
            //如果已经登录,检测代理
            String aid = activity.getappliction().getAid(activity);
            getagent(aid);

        }
    }

    /**
     * Requests the page held in index, with Common.rows rows per page. The spinner stays on until
     * the handler's reply turns it off. For example, after two pull-ups index is 3, so page=3 is
     * sent.
     */
    private void initdate() {
        refresh_layout.setRefreshing(true);
        HashMap<String ,String > parms = getparms();
        parms.put("page", ""+index);
        parms.put("rows", Common.rows+"");
        postdata(handler, Common.faclist,parms,GETFAC_SUCCES);
    }
/**
 * Last agent returned under GETAGENT_SUCCES. While it is null, the agent dialog opens without an
 * agent.
 */
private Agent agent;
    @SuppressLint("ResourceAsColor")
    private void initview(View view) {
        // Must be set first, because the click listeners and initagent read activity.
        activity = ((BaseActivity)getActivity());
        list = new ArrayList<Factory>();
        factorylist = ((RecyclerView) view.findViewById(R.id.factorylist));
        searchview = ((EditText) view.findViewById(R.id.searchview));
        searchview.setBackgroundResource(R.drawable.search_bg);
        searchview.getLayoutParams();
        refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);

        refresh_layout.setTopColor(
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light);
        refresh_layout.setBottomColor(
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light);
        // BOTH turns on pull-down refresh and pull-up load, which call onRefresh and onLoad below.
        refresh_layout.setMode(SwipeRefreshLayout.Mode.BOTH);
        factorylist.setLayoutManager(new LinearLayoutManager(activity));
        /** init fab **/
        FloatingActionButton fab_recomond = (FloatingActionButton) view.findViewById(R.id.fab_recomond);
        FloatingActionButton fab_agent = (FloatingActionButton) view.findViewById(R.id.fab_agent);
        //邀请好友
        fab_recomond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the user is not logged in, the login dialog is tied to this fragment's
                // handler with the login, register and code message codes. Its progress dialog is
                // kept so that any reply can dismiss it.
                if (!activity.getappliction().islogin(activity)){
                    dailog = new LoginDailog(activity);
                    dailog.initlistener(handler, LOGIN_SUCCES, REGIST_SUCCES, CODE_SUCCES);
                    myProgressDialog = dailog.getMyProgressDialog();
                }else {
                    MainFragment.this.startActivity(new Intent(MainFragment.this.getActivity(),InviteFriendActivity.class));
                }
            }
        });
        //联系客服
        fab_agent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgentDailog agentDailog = new AgentDailog(MainFragment.this.getActivity());
                if (agent!=null){
                    agentDailog.initview("400-0000000",agent);
                }else {
                    agentDailog.initview("400-0000000",null);
                }
            }
        });
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarting at page 1 makes the handler clear list before it adds the reply.
                index =1;
                initdate();
            }
        });
        refresh_layout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                //加载下一页数据
                index++;
                initdate();
            }
        });
        searchview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit. An empty key matches every factory, because contains("")
                // is true, so clearing the box shows all loaded factories through a new adapter.
                String key = s.toString();
                searchByCname(key);
            }
        });
         // Built without a Looper, so the handler uses the looper of the thread running
         // onCreateView. It is created before initdate and initagent run, so their first requests
         // already have it.
         handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String json = (String) msg.obj;
                CommonInfo commonInfo = getGson().fromJson(json, CommonInfo.class);
                // Spinners and the progress dialog are stopped before the switch, so every reply,
                // whether it succeeded or failed, ends the waiting state.
                if (refresh_layout.isRefreshing())
                    refresh_layout.setRefreshing(false);
                if (refresh_layout.isLoading())
                    refresh_layout.setLoading(false);
                if (myProgressDialog != null && myProgressDialog.isShowing())
                    myProgressDialog.dismiss();
                switch (msg.what) {
                    case GETFAC_SUCCES:
                        // Only status 200 with an array payload is used. Any other reply leaves
                        // list and the adapter untouched, and getdata stays unset.
                        if (commonInfo.getStatus() == 200 && commonInfo.getData().isJsonArray()) {
                            JsonArray jsonArray = commonInfo.getData().getAsJsonArray();
                            templist.clear();
                            /** get factory from json **/
                            for (int i = 0; i < jsonArray.size(); i++) {
                                Factory facti = getGson().fromJson(jsonArray.get(i), Factory.class);
                                templist.add(facti);
                            }
                            // Page 1 replaces list and later pages are appended. With 10 rows per
                            // page, page 1 gives 10 items and a pull-up for page 2 brings the
                            // total to 20.
                            if (index == 1){
                                list.clear();
                            }
                            list.addAll(templist);
                            /** init adapter**/
                            // With text in the search box the list shows the loaded factories
                            // that match it, the new page included.
                            if (searchview.length() > 0) {
                                searchByCname(searchview.getText().toString());
                            } else if (factoryAdapter == null || factorylist.getAdapter() != factoryAdapter) {
                                factoryAdapter = new FactoryAdapter(activity, list);
                                factorylist.setAdapter(factoryAdapter);
                            }else {
                                factoryAdapter.notifyDataSetChanged();
                            }
                            // Set only after a successful load, so later onCreateView calls reuse
                            // the view instead of fetching again.
                            getdata = true;
                        }
                        break;
                    case LOGIN_SUCCES:
                        // On success the user's id, name, phone, agent id and login flag are
                        // stored in the application object. The head image URL is saved to
                        // preferences only when it is present.
                        if(commonInfo.getStatus()==200){
                             user =   getGson().fromJson(commonInfo.getData(),User.class);
                            activity.getappliction().setUserId(MainFragment.this.getActivity(),user.getWcId());
                            activity.getappliction().setLogin(activity,true);
                            activity.getappliction().setUser(user);
                            activity.getappliction().setUsername(activity,user.getWcName());
                            activity.getappliction().setPhonenumber(activity,user.getWcIphone());
                            activity.getappliction().setAid(activity,user.getaId());
                            if (user.getWcHeadUrl()!=null){
                                SharedPreferencesUtils.setParam(activity,"head",user.getWcHeadUrl());
                            }
                            dailog.dismiss();
                            // After a successful login the agent is fetched with the user's agent id.
                            getagent(user.getaId());
                        }else{
                            Toast.makeText(MainFragment.this.getActivity(),"登陆失败!"+commonInfo.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case REGIST_SUCCES:
                        if (commonInfo.getStatus()==200){
                            // After a successful registration, clicking the dialog's login button
                            // starts a login straight away.
                            dailog.getloginbtn().performClick();
                        }else{
                            Toast.makeText(MainFragment.this.getActivity(),"注册失败!",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // The spinners were already stopped above, so a network error leaves the list
                    // exactly as it was.
                    case Common.NET_ERROR:
                        if(refresh_layout.isLoading())
                                refresh_layout.setLoading(false);
                        if(refresh_layout.isRefreshing())
                                refresh_layout.setRefreshing(false);

                        break;
                    case CODE_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            Toast.makeText(activity,"验证码发送成功",Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity,"发送验证码失败，请检查网络重试",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case GETAGENT_SUCCES:
                        if(commonInfo.getStatus()==200){
                              // The agent is kept both in this field, for the agent dialog, and in
                              // the application object.
                              agent = getGson().fromJson(commonInfo.getData(),Agent.class);
                              ((BaseActivity)getActivity()).getappliction().setAgent(agent);
                        }
                        break;
                }
            }
        };
    }
    /**
     * Sends the agent id under "aid". The reply arrives in the handler as GETAGENT_SUCCES.
     */
    private void getagent(String aid){
        HashMap<String ,String> parms = getparms();
        parms.put("aid",aid);
        postdata(handler, Common.my_agent,parms, GETAGENT_SUCCES);
    }
    /**
     * Builds templist from list, keeping a factory when its name or its label contains query. The
     * templist.contains check adds a factory only once even if both fields match. For example, a
     * query found in both a factory's name and its label adds that factory once.
     */
    private void searchByCname(String query) {
        templist.clear();
        // With nothing loaded, templist is cleared but no adapter is set, so the list keeps
        // showing what it showed before.
        if(list == null || list.isEmpty()){
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Factory factory = list.get(i);
            String wfName = factory.getWfName();
            String wfLable = factory.getWfLable();
            if (wfName.contains(query)&&!templist.contains(factory)) {
                templist.add(factory);
            }
            if(wfLable.contains(query)&&!templist.contains(factory)){
                templist.add(factory);
            }
        }
        // A new adapter is set for each text change; factoryAdapter keeps the full list's adapter,
        // which the next page load puts back when the search box is empty.
        factorylist.setAdapter(new FactoryAdapter(activity, templist));
    }

    /**
     * Clicks are handled by the listeners set in initview, so this method does nothing.
     */
    @Override
    public void onClick(View view) {
    }
    /**
     * Last user parsed from a successful LOGIN_SUCCES reply.
     */
    private User user;
}
