/*
 * Login and registration dialog with fields for a user name, phone number and verification code.
 * The one-argument constructor inflates the layout and takes the owning BaseActivity, and
 * initlistener then wires the three buttons and shows the dialog. Requesting a code starts a 60
 * second countdown on its button. Login and register validate the fields, show a progress dialog,
 * post the form through the activity with the caller's handler and result code, and then close
 * this dialog.
 */
package com.garrerex.androidworkweb.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.activity.BaseActivity;
import com.garrerex.androidworkweb.utils.Common;

import java.util.HashMap;

public class LoginDailog extends Dialog {
    private Context context;
    private Button sign_code_btn;
    /**
     * Created in initlistener, so initbtn needs initlistener to have run first.
     */
    private MyCountDownTimer myCountDownTimer;
    /**
     * Set only by create, which only the one-argument constructor calls; the form methods use it
     * to build and send requests.
     */
    private BaseActivity activity;
    private MyProgressDialog myProgressDialog;

    public MyProgressDialog getMyProgressDialog() {
        return myProgressDialog;
    }

    ////编写内部类，继承CountDownTimer类
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        ////实现onTick()方法，返回一个剩余时间millisUntilFinished；
        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, rounded down; e.g. 42500 ms remaining shows "42S".
            sign_code_btn.setText(millisUntilFinished / 1000 + "S");
        }

        ////实现onFinish()，完成要进行的操作
        @Override
        public void onFinish() {
            // Restores the button's enabled state, background and label so that a new code can be
            // requested.
            sign_code_btn.setEnabled(true);
            sign_code_btn.setBackgroundResource(R.drawable.baoming_btn_bg);
            sign_code_btn.setText("获取验证码");
        }

    }


    public LoginDailog(Context context) {
        super(context, R.style.login_dailog);
        this.context = context;
        // The other constructors skip this, which leaves the layout and activity unset unless
        // create is called.
        create(context);
    }

    public LoginDailog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected LoginDailog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    public void create(Context context) {
        activity = (BaseActivity) context;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        addContentView(view, params);

    }

    /**
     * The handler and the three message codes are captured by the button listeners and passed
     * unchanged to the matching request, so the caller tells the replies apart by code.
     */
    public void initlistener(final Handler handler, final int LOGIN_SUCCES, final int REGIST_SUCCES, final int CODE_SUCCES) {
        // getInstance also stores this dialog as MyProgressDialog's static instance, so
        // MyProgressDialog.dismissdailog can close it from elsewhere.
        myProgressDialog =MyProgressDialog.getInstance(context);
          // 60000 ms with a 1000 ms tick gives about one label update a second for a minute.
          myCountDownTimer=new MyCountDownTimer(60000, 1000);
        Button login_btn = (Button) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(handler, LOGIN_SUCCES);
            }
        });
        Button regist_btn = (Button) findViewById(R.id.regist_btn);
        regist_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regist(handler, REGIST_SUCCES);
            }
        });
        sign_code_btn = (Button) findViewById(R.id.sign_code_btn);
        sign_code_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signcode(handler, CODE_SUCCES);
            }
        });
        show();
    }

    private void signcode(Handler handler, int code_succes) {
        String username = getusername();
        String phoneNo = getphoneNo();
        // Only emptiness is checked here, unlike login and regist, which also require the phone
        // number to be exactly 11 characters.
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phoneNo)) {
            Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
        } else {
            // The button is disabled and the countdown started before the request is posted, so
            // repeated taps during the minute send nothing.
            initbtn();
            HashMap<String, String> parms = activity.getparms();
            parms.put("name", username);
            parms.put("phone", phoneNo);
            activity.postdata(handler, Common.get_sign_code, parms, code_succes);
        }
    }

    private void initbtn() {
        sign_code_btn.setBackgroundResource(R.drawable.baoming_btn_unselecte_bg);
        sign_code_btn.setEnabled(false);
        myCountDownTimer.start();
    }

    public String getusername() {
        EditText user_name = (EditText) findViewById(R.id.user_name);
        return user_name.getText().toString().trim();
    }

    public String getphoneNo() {
        EditText user_phone = (EditText) findViewById(R.id.user_phone);
        return user_phone.getText().toString().trim();
    }

    public String getsigncode() {
        EditText sign_code = (EditText) findViewById(R.id.sign_code);
        return sign_code.getText().toString().trim();
    }

    public Button getloginbtn() {
        return (Button) findViewById(R.id.login_btn);
    }

    public Button getregistbtn() {
        return (Button) findViewById(R.id.regist_btn);
    }

    public Button getsigncodebtn() {
        // Looks up the button again and updates the field that the countdown writes to.
        sign_code_btn = (Button) findViewById(R.id.sign_code_btn);
        return sign_code_btn;
    }

    public void login(Handler handler, final int SUCCES) {
        String username = getusername();
        String signcode = getsigncode();
        String phoneNo = getphoneNo();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phoneNo) || phoneNo.length() != 11) {
            Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(signcode)) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else {
            myProgressDialog.show();
            HashMap<String, String> parms = activity.getparms();
            parms.put("name", username);
            parms.put("phone", phoneNo);
            parms.put("code", signcode);
            activity.postdata(handler, Common.login, parms, SUCCES);
            // The login dialog closes right after posting, while the progress dialog stays up.
            dismiss();
        }
    }

    public void regist(Handler handler, final int SUCCES) {
        String username = getusername();
        String signcode = getsigncode();
        String phoneNo = getphoneNo();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phoneNo) || phoneNo.length() != 11) {
            Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(signcode)) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else {
            myProgressDialog.show();
            HashMap<String, String> parms = activity.getparms();
            parms.put("name", username);
            parms.put("code", signcode);
            parms.put("phone", phoneNo);
            // Same flow as login, with only the endpoint different; the order of the put calls has
            // no effect on the map.
            activity.postdata(handler, Common.regist, parms, SUCCES);
            dismiss();

        }
    }
}
