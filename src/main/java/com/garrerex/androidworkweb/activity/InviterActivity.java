/*
 * Loads the list of friends the user invited from Common.rec_list as soon as the screen opens and
 * shows them in a vertical RecyclerView. initview builds the handler and binds the adapter to the
 * inviters list. initdate then shows a progress dialog and posts the user id. When the reply has
 * status 200 and its data is a JSON array, the handler replaces the list contents and refreshes
 * the adapter.
 */
package com.garrerex.androidworkweb.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.adpter.InviterAdapter;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.entity.Inviter;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.view.MyProgressDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我邀请的好友列表，数据来自 Common.rec_list。
 */
public class InviterActivity extends BaseActivity {
    private static final int GET_RECLIST_SUCCES = 0;
    /**
     * Created once and handed to InviterAdapter, so it is emptied and refilled in place rather
     * than replaced; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<Inviter> inviters = new ArrayList<>();
    private InviterAdapter inviterAdapter;
    private Handler handler;
    private MyProgressDialog myProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inviter);
        displaybackbtn();
        // initview 创建 handler，必须在 initdate 之前
        initview();
        initdate();
    }

    private void initview() {
        //设置标题栏名称
        getSupportActionBar().setTitle("我邀请的好友");
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.dismiss();
                }
                CommonInfo commonInfo = getGson().fromJson((String) msg.obj, CommonInfo.class);
                switch (msg.what) {
                    case GET_RECLIST_SUCCES:
                        // Any other status, data that is not an array, or a failed request leaves
                        // the current list as it is; only the dialog is dismissed.
                        if (commonInfo != null && commonInfo.getStatus() == 200
                                && commonInfo.getData() != null && commonInfo.getData().isJsonArray()) {
                            // The TypeToken keeps the generic element type, so Gson builds Inviter
                            // objects rather than maps.
                            Type type = new TypeToken<ArrayList<Inviter>>() {
                            }.getType();
                            ArrayList<Inviter> inviterlist = getGson().fromJson(commonInfo.getData(), type);
                            //先清空再添加
                            inviters.clear();
                            inviters.addAll(inviterlist);
                            inviterAdapter.notifyDataSetChanged();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        RecyclerView inviter_list = (RecyclerView) findViewById(R.id.inviter_list);
        inviter_list.setLayoutManager(new LinearLayoutManager(this));
        inviterAdapter = new InviterAdapter(this, inviters);
        inviter_list.setAdapter(inviterAdapter);
    }

    private void initdate() {
        myProgressDialog = MyProgressDialog.getInstance(this);
        myProgressDialog.show();
        HashMap<String, String> parms = getparms();
        parms.put("cid", getappliction().getUserId(this));
        // GET_RECLIST_SUCCES is zero, which is the what the handler's switch expects for this
        // reply.
        postdata(handler, Common.rec_list, parms, GET_RECLIST_SUCCES);
    }
}
