/*
 * Fetches the company description from the server and shows it in a text view. initview creates a
 * Handler, shows the progress dialog and posts an empty parameter map to Common.about_us through
 * postdata, which sends the reply body back as the message object when the reply succeeds. The
 * handler dismisses the dialog and parses the reply as CommonInfo. Only when the status is 200
 * does it parse the nested data as CompanyInfo and display that info text.
 */
package com.garrerex.androidworkweb.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.entity.CompanyInfo;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.view.MyProgressDialog;

import java.util.HashMap;

public class AboutUsActivity extends BaseActivity {
    private TextView desc_info;
    private Handler handler;
    private static final int DESC_INFO_SUCESS = 1;

    private MyProgressDialog myProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initview();
        displaybackbtn();
    }
    @Override
    protected void onResume() {
        MobclickAgent.onResume(getcontext());
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(getcontext());
        super.onPause();
    }
    private void initview() {
        // The Handler is built on the UI thread, so messages that postdata sends from OkHttp's
        // callback thread are handled here, where views may be changed.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
               if (myProgressDialog!=null&&myProgressDialog.isShowing()){
                   myProgressDialog.dismiss();
               }
                // msg.what is not checked, so a Common.NET_ERROR message from postdata also lands
                // here; its obj is null, Gson turns that into a null info, and the text stays as
                // it was.
                CommonInfo info=getGson().fromJson((String) msg.obj,CommonInfo.class);
               if (info!=null){
                   if (info.getStatus()==200){
                       CompanyInfo companyInfo=getGson().fromJson(info.getData(),CompanyInfo.class);
                       desc_info.setText(companyInfo.getInfo());
                   }
                super.handleMessage(msg);
               }

            }
        };
        desc_info=(TextView)findViewById(R.id.desc_info);
        myProgressDialog=MyProgressDialog.getInstance(AboutUsActivity.this);
        myProgressDialog.show();
        // getparms returns the activity's shared map already cleared, so this request carries no
        // form fields.
        HashMap<String,String> parms=getparms();
        postdata(handler, Common.about_us,parms,DESC_INFO_SUCESS);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
