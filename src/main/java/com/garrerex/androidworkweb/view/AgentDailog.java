/*
 * Dialog that shows the official service number and, when an agent is given, the agent's number.
 * Tapping either number places a phone call and closes the dialog, and the OK button only closes
 * it. The context must be an Activity, because placing a call casts it to one for the permission
 * check and request.
 */
package com.garrerex.androidworkweb.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.entity.Agent;

public class AgentDailog extends Dialog {
    private Context context;
    /**
     * Request code passed with the CALL_PHONE permission request.
     */
    private static int MY_PERMISSIONS_REQUEST_READ_CALL = 0;

    public AgentDailog(Context context) {
        super(context, R.style.login_dailog);
        this.context = context;
    }

    public AgentDailog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public AgentDailog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    public void initview(String authorityNo, final Agent agent) {

        // initview builds, attaches and shows the content in one call, so callers only construct
        // the dialog and call this.
        View view = LayoutInflater.from(context).inflate(R.layout.agent_dailog_layout, null);
        TextView authority_phone = (TextView) view.findViewById(R.id.authority_phone);
        TextView agent_phone = (TextView) view.findViewById(R.id.agent_phone);
        authority_phone.setText("官方客服：" + authorityNo);
        // With no agent the agent line is hidden, so its click listener, which reads agent, cannot
        // be triggered.
        if (agent==null){
            agent_phone.setVisibility(View.GONE);
        }else {

        agent_phone.setText("经纪人"+agent.getAname()+":"+agent.getAphone());
        }
        Button btn_ok= (Button) view.findViewById(R.id.btn_ok);
        authority_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call_phone((Activity) context, authorityNo);
                dismiss();
            }
        });
        agent_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call_phone((Activity) context, agent.getAphone());
                dismiss();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        addContentView(view, params);
        show();
    }

    private void call_phone(Activity context, String no) {
        // ACTION_CALL dials straight away, which needs the CALL_PHONE permission, so the intent is
        // only started once that permission is granted.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + no));
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            context.startActivity(intent);
        } else {
            // Without permission no call is placed: the system prompt is requested and a toast
            // tells the user where to turn on the phone permission, and the user must tap again
            // after granting it.
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_READ_CALL);
            Toast.makeText(context,"请从设置->应用管理->打工无忧网->权限中打开电话权限",Toast.LENGTH_SHORT).show();
        }
    }
}
