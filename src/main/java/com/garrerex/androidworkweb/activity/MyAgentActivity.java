/*
 * Shows the current user's agent (name, QQ number and phone), fetched from the server, and lets
 * the user open a chat with or place a call to that agent. onCreate builds the views and a
 * UI-thread Handler first. initdate then shows a progress dialog and posts the request with that
 * handler, and the reply comes back as a message whose JSON fills the three TextViews. The click
 * handlers read the contact values back out of those TextViews, so chat and call do nothing until
 * the reply has filled them. Calling needs CALL_PHONE, which is requested at runtime and picked up
 * again in onRequestPermissionsResult.
 */
package com.garrerex.androidworkweb.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.entity.Agent;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.utils.AppAvlibleUtils;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.LogUtil;
import com.garrerex.androidworkweb.view.MyProgressDialog;

import java.util.HashMap;

public class MyAgentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * What code that tags the agent reply; the handler's switch matches on it.
     */
    private static final int GET_AGENT_SUCCES = 0;
    private TextView aname;
    private TextView qq;
    private TextView phone;
    private Handler handler;
    private MyProgressDialog myProgressDialog;
    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult,
     * so the two uses must stay equal.
     */
    private int MY_PERMISSIONS_REQUEST_READ_CALL = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_my_agent_);
        // initview must run before initdate because it creates the handler that initdate passes to
        // postdata; in the other order postdata would get a null handler.
        initview();
        displaybackbtn();
        initdate();
    }

    private void initdate() {
        myProgressDialog = MyProgressDialog.getInstance(this);
        myProgressDialog.show();
        HashMap<String, String> parms = getparms();
        // The agent is looked up by the aid that the application object holds for this context,
        // added on top of the shared parameters from getparms.
        parms.put("aid", getappliction().getAid(getcontext()));
        postdata(handler, Common.my_agent, parms, GET_AGENT_SUCCES);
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
        // Created in onCreate on the UI thread, so handleMessage runs there and may touch the
        // views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Dismissed before the switch so the spinner goes away for every message, whatever
                // its what code or status.
                if (myProgressDialog != null && myProgressDialog.isShowing()){
                    myProgressDialog.dismiss();
                }
                switch (msg.what) {
                    case GET_AGENT_SUCCES:
                        LogUtil.printinfo(msg.obj);
                        CommonInfo commonInfo = getGson().fromJson((String) msg.obj, CommonInfo.class);
                        // Only status 200 fills the fields; any other status leaves them empty
                        // with no message, and then the chat and call taps do nothing.
                        if (commonInfo.getStatus() == 200) {
                            Agent agent = getGson().fromJson(commonInfo.getData(), Agent.class);
                            if (agent!=null){
                                aname.setText(agent.getAname());
                                qq.setText(agent.getQq());
                                phone.setText(agent.getAphone());
                            }
                        }
                        break;

                }

                super.handleMessage(msg);
            }
        };
        findViewById(R.id.qchat_layout).setOnClickListener(this);
        findViewById(R.id.phone_layout).setOnClickListener(this);
        findViewById(R.id.bootom_Qchat_btn).setOnClickListener(this);
        findViewById(R.id.bootom_call_btn).setOnClickListener(this);
        aname = (TextView) findViewById(R.id.aname);
        qq = (TextView) findViewById(R.id.qq);
        phone = (TextView) findViewById(R.id.phone);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qchat_layout:
            case R.id.bootom_Qchat_btn:
                // The QQ field is also the source of the chat target; empty text means the agent
                // reply has not filled it, so the tap is ignored.
                if (!TextUtils.isEmpty(qq.getText().toString())) {
                    if (AppAvlibleUtils.isQQClientAvailable(this)) {
                        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq.getText().toString();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }else {
                        Toast.makeText(this,"请先下载QQ最新版",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.phone_layout:
            case R.id.bootom_call_btn:
                call_phone();
                break;
        }
    }

    private void call_phone() {
        if (!TextUtils.isEmpty(phone.getText().toString())) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone.getText().toString()));
            // When the permission is missing, the intent built above is dropped; after the user
            // answers, onRequestPermissionsResult builds a fresh one from the same field.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_READ_CALL);
            } else {
                startActivity(intent);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CALL) {
            // grantResults can be empty when the permission dialog is dismissed, so the length is
            // checked before indexing; only entry 0 matters because only CALL_PHONE was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone.getText().toString()));
                startActivity(intent);
            } else {
                Toast.makeText(this, "请到\"设置\"中打开应用拨打电话权限", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
