/*
 * Shows one paged, filtered list of FriendCircle posts, filled by form POSTs to
 * Common.queryFactoryNews. Pull-down refresh and pull-up load share one Handler, which turns each
 * reply on the UI thread into list, empty-view and spinner state. refresh_date and loadmore build
 * the same filter map and differ only in the page: a refresh resets index to 1 and the handler
 * then replaces the list, while a load-more raises index and the handler appends. The handler is
 * made in onCreate because onCreateView hands it to the adapter and starts the first request.
 * SUCCES_COMMONT and SUCCES_ZAN replies with status 200 start a fresh refresh.
 */
package com.garrerex.androidworkweb.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.activity.BaseActivity;
import com.garrerex.androidworkweb.adpter.FriendCircleAdapter;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.entity.FriendCircle;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.view.view.SwipeRefreshLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class BaseFactoryAllFragment extends BaseFragment {
    private static final String ARG_PARAM2 = "param2";
    /**
     * These are message codes on the shared handler, alongside REFRESH_SUCESS. They are public and
     * the handler is given to the adapter. Each must differ from the others and from
     * Common.NET_ERROR, or the switch picks the wrong case.
     */
    public static final int SUCCES_COMMONT = 1;
    public static final int SUCCES_ZAN = 2;
    /**
     * Page number of the last request: 1 after refresh_date, raised by loadmore, and lowered again
     * by the handler when a load-more fails.
     */
    private int index=1;
    ArrayList<FriendCircle> friendCircles = new ArrayList<>();
    private FriendCircleAdapter friendCircleAdapter;
    private SwipeRefreshLayout refresh_layout;
    private View empty_layout;
    private BaseActivity activity;
    /**
     * Tab label and factory id, read from the arguments set by newInstance; either may be null.
     * fid adds a filter only when non-empty, and lable adds one only when it is set and not "全部".
     */
    private String lable;
    private String fid;

    private static final int REFRESH_SUCESS = 0;
    private Handler handler;
    /**
     * Action bar title captured when the fragment was created; when it equals "我的提问", each request
     * adds cid with the user's id.
     */
    private CharSequence title;
    private static final String  POSTION ="postion";

    /**
     * Packs both values into the arguments Bundle so onCreate can read them back, including after
     * the system recreates the fragment.
     */
    public static BaseFactoryAllFragment newInstance(String  lable,String fid) {
        BaseFactoryAllFragment fragment = new BaseFactoryAllFragment();
        Bundle args = new Bundle();
        args.putString(POSTION, lable);
        args.putString("fid", fid);
        fragment.setArguments(args);
        return fragment;
    }

    public BaseFactoryAllFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lable = getArguments().getString(POSTION);
            fid = getArguments().getString("fid");
        }

        activity = (BaseActivity) getActivity();
        if (activity.getSupportActionBar()!=null) {
            title = activity.getSupportActionBar().getTitle();
        }

        // A Handler made without a Looper binds to the thread running onCreate, the main thread,
        // so posts from postdata's worker thread are handled where views may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (refresh_layout.isLoading()) {
                    refresh_layout.setLoading(false);
                    // A failed load-more gives its page back, so the next one asks for it again.
                    if (msg.what == Common.NET_ERROR) {
                        index--;
                    }
                }
                if (refresh_layout.isRefreshing()) {
                    refresh_layout.setRefreshing(false);
                }

                // Error messages are sent empty, so obj is null then, and the NET_ERROR case reads
                // nothing from commonInfo.
                CommonInfo commonInfo = getGson().fromJson((String) msg.obj, CommonInfo.class);

                switch (msg.what) {
                    case Common.NET_ERROR:
                        if (refresh_layout.isLoading()) {
                            refresh_layout.setLoading(false);
                        }
                        if (refresh_layout.isRefreshing()) {
                            refresh_layout.setRefreshing(false);
                        }
                        break;
                    case REFRESH_SUCESS:
                        // A reply with any other status changes nothing: the list and empty view
                        // stay as they were, and index stays as the request set it.
                        if (commonInfo.getStatus() == 200) {
                            Type typeToken = new TypeToken<ArrayList<FriendCircle>>() {
                            }.getType();
                            ArrayList<FriendCircle> friendCircle = getGson().fromJson(
                                    commonInfo.getData(), typeToken);
                            // Page 1 replaces the list and later pages append. For example, after
                            // a refresh returning 10 rows and one load-more returning 10, index is
                            // 2 and the list holds 20.
                            if (index == 1) {
                                friendCircles.clear();
                            }
                            friendCircles.addAll(friendCircle);
                            // The empty view shows only when the whole list is empty; the list is
                            // redrawn either way, so a refresh that empties it drops the old rows.
                            if (friendCircles.size() == 0) {
                                empty_layout.setVisibility(View.VISIBLE);
                            } else {
                                empty_layout.setVisibility(View.GONE);
                            }
                            friendCircleAdapter.notifyDataSetChanged();
                        }
                        break;
                    case SUCCES_COMMONT:
                        if (commonInfo.getStatus() == 200) {
                            Toast.makeText(activity, "评论成功", Toast.LENGTH_SHORT).show();
                            refresh_date();
                        }
                        break;
                    case SUCCES_ZAN:
                        if (commonInfo.getStatus() == 200) {
                            refresh_date();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_base_factory_all, container, false);

        RecyclerView friend_list = (RecyclerView) view.findViewById(R.id.friend_list);
        refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        empty_layout = view.findViewById(R.id.empty_layout);
        refresh_layout.setEnabled(true);

        refresh_layout.setMode(SwipeRefreshLayout.Mode.BOTH);
        refresh_layout.setTopColor(android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light);
        refresh_layout.setBottomColor(android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light);

        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_date();
            }
        });
        refresh_layout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loadmore();
            }
        });
        // Set the adapter
        friend_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        friendCircleAdapter = new FriendCircleAdapter(getActivity(),
                friendCircles, handler);
        friend_list.setAdapter(friendCircleAdapter);

        // Shows the top spinner for the first load; the handler turns it off when the reply or the
        // error arrives.
        refresh_layout.setRefreshing(true);
        refresh_date();
        return view;
    }

    /**
     * Builds the same filters as refresh_date for the next page. For example, after a refresh, the
     * first call requests page 2. The handler lowers index again if the request fails.
     */
    private void loadmore(){
        index++;
        HashMap<String, String> parms = getparms();
        parms.put("page",String.valueOf(index));
        parms.put("rows",String.valueOf(Common.rows));

        if (!TextUtils.isEmpty(fid)){
            parms.put("fid", fid);
        }

        if (title!=null&&title.equals("我的提问")){
            parms.put("cid",activity.getappliction().getUserId(activity));
        }
        if (lable!=null&&!lable.equals("全部")){
            parms.put("type", lable);
        }
        postdata(handler, Common.queryFactoryNews, parms, REFRESH_SUCESS);
    }


    /**
     * Resets to page 1 with the same filters as loadmore. It runs on pull-down, on first view
     * creation, and after successful SUCCES_COMMONT or SUCCES_ZAN replies.
     */
    private void refresh_date() {
        index=1;
        HashMap<String, String> parms = getparms();
        parms.put("page", String.valueOf(index));
        parms.put("rows", String.valueOf(Common.rows));

        if (!TextUtils.isEmpty(fid)) {
            parms.put("fid", fid);
        }
        if (title != null && title.equals("我的提问")) {
            parms.put("cid", activity.getappliction().getUserId(activity));
        }
        if (lable != null && !lable.equals("全部")) {
            parms.put("type", lable);
        }
        postdata(handler, Common.queryFactoryNews, parms, REFRESH_SUCESS);
    }
}
