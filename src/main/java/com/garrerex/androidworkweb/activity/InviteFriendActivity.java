/*
 * Collects a friend's name and phone number, either typed in or filled from ContacterActivity,
 * checks that neither is blank, and posts them with the user id to Common.recomond. A progress
 * dialog is shown before the post and is dismissed by the handler when any reply message arrives.
 * The screen closes only on status 200; otherwise the server's msg is shown. initview creates the
 * handler before wiring the buttons, so the handler already exists when a send can fire.
 */
package com.garrerex.androidworkweb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.view.MyProgressDialog;

import java.util.HashMap;

/**
 * 邀请好友：填写或从通讯录选择好友姓名和手机号，提交到 Common.recomond。
 */
public class InviteFriendActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the contact picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int GET_CONTACTER = 1;
    /**
     * Message code given to postdata and matched in the handler's switch; any other what only
     * dismisses the dialog.
     */
    private static final int RECOMOND_SUCCES = 2;
    private EditText friend_name;
    private EditText friend_phone;
    private Handler handler;
    private MyProgressDialog myProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        displaybackbtn();
        initview();
    }

    private void initview() {
        //设置标题栏名称
        getSupportActionBar().setTitle("邀请好友");
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The dialog is dismissed before parsing, so a reply that fails to parse still
                // leaves no dialog on screen.
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.dismiss();
                }
                // 网络失败时 what 为 -1 且没有 obj，解析结果为 null，提示已由 BaseActivity 给出
                CommonInfo commonInfo = getGson().fromJson((String) msg.obj, CommonInfo.class);
                switch (msg.what) {
                    case RECOMOND_SUCCES:
                        if (commonInfo != null) {
                            if (commonInfo.getStatus() == 200) {
                                Toast.makeText(getcontext(), "邀请成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getcontext(), commonInfo.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        friend_name = (EditText) findViewById(R.id.friend_name);
        friend_phone = (EditText) findViewById(R.id.friend_phone);
        findViewById(R.id.choice_contacter).setOnClickListener(this);
        findViewById(R.id.send_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choice_contacter:
                //从通讯录选择
                Intent intent = new Intent(this, ContacterActivity.class);
                startActivityForResult(intent, GET_CONTACTER);
                break;
            case R.id.send_btn:
                sendinvite();
                break;
        }
    }

    private void sendinvite() {
        String name = friend_name.getText().toString().trim();
        String phone = friend_phone.getText().toString().trim();
        // Both fields are trimmed first, so input of only spaces counts as empty. The name is
        // checked before the phone, so only one toast shows.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入好友姓名", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入好友手机号", Toast.LENGTH_SHORT).show();
        } else {
            // Kept in the field so the handler can dismiss it when the reply comes back.
            myProgressDialog = MyProgressDialog.getInstance(this);
            myProgressDialog.show();
            HashMap<String, String> parms = getparms();
            parms.put("cid", getappliction().getUserId(this));
            parms.put("name", name);
            parms.put("phone", phone);
            postdata(handler, Common.recomond, parms, RECOMOND_SUCCES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker is expected to return the chosen entry as the "username" and "phone" extras;
        // a cancelled pick leaves both fields untouched.
        if (requestCode == GET_CONTACTER && resultCode == RESULT_OK && data != null) {
            friend_name.setText(data.getStringExtra("username"));
            friend_phone.setText(data.getStringExtra("phone"));
        }
    }
}
