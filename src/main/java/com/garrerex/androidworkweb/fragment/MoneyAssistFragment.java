/*
 * Shows a money-assist screen with the user's own subsidy record, a recommended subsidy factory
 * and the latest referral record, and routes taps to the related screens. On creation it wires the
 * views and a single Handler, then posts requests whose replies come back to that Handler tagged
 * by message code. The subsidy reply falls back to the recommended-factory request when there is
 * no own record, and that reply fills the shared factory field used by the sign-up button. Taps
 * that need an account open a login dialog when logged out, and its login reply updates the stored
 * user data and the cached login flag.
 */
package com.garrerex.androidworkweb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.activity.BaseActivity;
import com.garrerex.androidworkweb.activity.DetailActivity;
import com.garrerex.androidworkweb.activity.FactoryCircleActivity;
import com.garrerex.androidworkweb.activity.InviteFriendActivity;
import com.garrerex.androidworkweb.activity.InviterActivity;
import com.garrerex.androidworkweb.activity.MyAgentActivity;
import com.garrerex.androidworkweb.activity.MyRecommendActivity;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.entity.Inviter;
import com.garrerex.androidworkweb.entity.SubsidyFac;
import com.garrerex.androidworkweb.entity.User;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.SharedPreferencesUtils;
import com.garrerex.androidworkweb.view.LoginDailog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class MoneyAssistFragment extends BaseFragment implements View.OnClickListener {

    /**
     * REGIST_SUCCES, CODE_SUCCES and LOGIN_SUCCES are passed to the login dialog, which reports
     * its register, verification-code and login replies to the handler with them.
     */
    private static final  int REGIST_SUCCES=1;
    /**
     * These codes must stay distinct because the handler routes replies by message.what.
     */
    private static final int CODE_SUCCES=REGIST_SUCCES+1;
    /**
     * Chained from REGIST_SUCCES, so this is 3 and GET_BUTIE_SUCCES is 4.
     */
    private static final int REC_FACTORY_SUCCES=CODE_SUCCES+1;
    private static final int GET_BUTIE_SUCCES=REC_FACTORY_SUCCES+1;
    private static final int LOGIN_SUCCES=0;
    /**
     * 0 + 11 gives 11, which stays clear of the values 0 to 4 used by the other codes.
     */
    private static final int GET_RECLIST_SUCCES=LOGIN_SUCCES+11;

    private View view;
    private BaseActivity activity;
    /**
     * Cached at view setup and set to true by a successful login reply; the click handlers read
     * this, while the fetch methods ask the application directly.
     */
    private boolean islogin;
    private String TITLE="title";
    private Handler handler;
    private LoginDailog dailog;
    private TextView recmoned_name;
    private TextView subsidy_value;
    /**
     * Filled only by a successful recommended-factory reply; while it is null the sign-up button
     * shows a toast instead of opening the factory detail.
     */
    private SubsidyFac factory;
    private RelativeLayout butie_layout;
    private TextView factory_name_type;
    private TextView butie_money;
    private TextView counter;
    private TextView recmoned_money;
    private TextView recommend_status;
    private TextView recommend_value;
    private View recommend_detail_layout;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initview has to run first, because it assigns the handler and activity fields that
        // initdate and getrecmonder use.
        view=inflater.inflate(R.layout.money_assist_fragment_layout,null);
        initview(view);
        initdate();
        getrecmonder();

        return view;
    }

    private void initdate() {
        // Login state comes from the application here, not from the cached islogin flag.
        if( activity.getappliction().islogin(activity)){
            HashMap<String,String> parms=getparms();
            parms.put("cid",activity.getappliction().getUserId(activity));
            // The reply is handled as the user's own subsidy record.
            postdata(handler,Common.my_subsidy,parms,GET_BUTIE_SUCCES);
        }else {
            // Logged out there is no own record, so the recommended factory is asked for at once.
            getMaxbutieFac();
        }
    }

    private void getMaxbutieFac() {
        HashMap<String,String> parms=getparms();
        // No cid is sent, since this fetches a general recommended factory rather than the
        // user's own data.
        postdata(handler,Common.rec_factory,parms,REC_FACTORY_SUCCES);
    }

    /**
     * Only a logged-in user has referral records to show; when logged out no request is made and
     * the recommend views keep their layout defaults.
     */
    private void getrecmonder() {
        if (activity.getappliction().islogin(activity)){
            HashMap<String,String> parms=getparms();
            parms.put("cid",activity.getappliction().getUserId(activity));
            postdata(handler,Common.rec_list,parms,GET_RECLIST_SUCCES);
        }
    }


    private void initview(View v) {
        // Every network reply and every login dialog reply arrives here, and msg.what selects the
        // branch.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Any reply closes the progress dialog of the most recently opened login dialog,
                // if one has been shown.
                if (dailog!=null&&dailog.getMyProgressDialog()!=null){
                    dailog.getMyProgressDialog().dismiss();
                }
                // msg.obj is read as the JSON text of the reply, and every code is parsed into the
                // same CommonInfo wrapper before the branch is picked.
                CommonInfo commonInfo=getGson().fromJson((String) msg.obj,CommonInfo.class);
                switch (msg.what){
                    case REGIST_SUCCES:
                        if (commonInfo.getStatus()==200){
                            Toast.makeText(getActivity(),"注册成功!",Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(getActivity(),"登陆失败!",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case CODE_SUCCES:
                        if (commonInfo.getStatus()==200){
                            Toast.makeText(getActivity(),"发送验证码成功",Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(getActivity(),"发送验证码失败，请检查网络重试",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case GET_BUTIE_SUCCES:
                        if (commonInfo.getStatus()==200){
                            if (commonInfo.getData().isJsonArray()){
                                Type type=new TypeToken<ArrayList<SubsidyFac>>(){}.getType();
                                ArrayList<SubsidyFac> subsidyList=getGson().fromJson(commonInfo.getData(),type);
                                // Only the first record is shown; an empty array counts as having
                                // no own subsidy.
                                SubsidyFac subsidyFac=subsidyList.isEmpty()?null:subsidyList.get(0);
                                if (subsidyFac!=null){
                                    factory_name_type.setText(subsidyFac.getWfName()+"·返费");
                                    butie_money.setText(subsidyFac.getWsMoneyIn()+"元");
                                    // Status codes 010 to 050 each map to a review or payment
                                    // label; any other code leaves the label at its current text.
                                    switch (subsidyFac.getWsStat()){
                                        case "010":
                                            counter.setText("待审核");
                                            break;
                                        case "020":
                                            counter.setText("审核中");
                                            break;
                                        case "030":
                                            counter.setText("待打款");
                                            break;
                                        case "040":
                                            counter.setText("已打款");
                                            break;
                                        case "050":
                                            counter.setText("审核未通过");
                                            break;
                                    }

                                }else {
                                    // This branch and the two below handle an empty list,
                                    // non-array data or a failed status the same way: the record
                                    // card is hidden, the promo text is shown, and the recommended
                                    // factory is requested to fill it.
                                    butie_layout.setVisibility(View.GONE);
                                    subsidy_value.setVisibility(View.VISIBLE);
                                    getMaxbutieFac();
                                }
                            }else {
                                butie_layout.setVisibility(View.GONE);
                                subsidy_value.setVisibility(View.VISIBLE);
                                getMaxbutieFac();
                            }
                        }else {
                            butie_layout.setVisibility(View.GONE);
                            subsidy_value.setVisibility(View.VISIBLE);
                            getMaxbutieFac();
                        }
                        break;
                    case REC_FACTORY_SUCCES:
                        if (commonInfo.getStatus()==200){
                            // The factory is kept even if it has no amount, so sign-up can still
                            // open its detail page.
                            factory=getGson().fromJson(commonInfo.getData(),SubsidyFac.class);
                            // The promo sentence is only shown when an amount is present;
                            // otherwise subsidy_value keeps whatever visibility it already has.
                            if (factory.getWsMoneyIn()!=null){
                                subsidy_value.setVisibility(View.VISIBLE);
                                subsidy_value.setText("宝宝们，现在入职"+factory.getWfName()+"可以领取补贴"+factory.getWsMoneyIn()+"元,这是工资之外的补贴哟");
                            }
                        }
                        break;
                    case LOGIN_SUCCES:
                        if (commonInfo.getStatus()==200){
                            User user=getGson().fromJson(commonInfo.getData(),User.class);
                            // The user's ID, login flag, user object, aId, phone number and name
                            // are stored through the application.
                            activity.getappliction().setUserId(getActivity(),user.getWcId());
                            activity.getappliction().setLogin(getContext(),true);
                            activity.getappliction().setUser(user);
                            activity.getappliction().setAid(activity,user.getaId());
                            activity.getappliction().setPhonenumber(activity,user.getWcIphone());
                            activity.getappliction().setUsername(activity,user.getWcName());
                            activity.getappliction().setLogin(activity,true);
                            // The avatar URL is saved to shared preferences under "head" only when
                            // the server sent one, so an older value is not overwritten with null.
                            if (user.getWcHeadUrl()!=null){
                                SharedPreferencesUtils.setParam(activity,"head",user.getWcHeadUrl());
                            }
                            // After this, the click handlers open their screens directly instead
                            // of showing the login dialog again.
                            islogin=true;
                        }else {
                            Toast.makeText(getActivity(),"登陆失败!",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case GET_RECLIST_SUCCES:
                        if (commonInfo.getStatus()==200){
                            // With a 200 status but non-array data, nothing changes and the detail
                            // layout stays as inflated.
                            if (commonInfo.getData().isJsonArray()){
                                JsonArray array=commonInfo.getData().getAsJsonArray();
                                Type type=new TypeToken<ArrayList<Inviter>>(){}.getType();
                                ArrayList<Inviter> inviterlist=getGson().fromJson(array,type);
                                // Only the newest referral, the first element, is shown; an empty
                                // list swaps the detail layout for the placeholder text.
                                if (inviterlist.size()>=1){
                                    Inviter inviter=inviterlist.get(0);
                                    // Money and name are only written when present, so a null
                                    // field leaves the layout text in place.
                                    if (inviter.getWfMoney()!=null){
                                        recmoned_money.setText(inviter.getWfMoney()+"元");
                                    }
                                    if (inviter.getWrName()!=null){
                                        recmoned_name.setText(inviter.getWrName());
                                    }
                                    // Uses the same 010 to 050 label mapping as the subsidy
                                    // status; unknown codes leave recommend_status unchanged.
                                    switch (inviter.getWfType()){
                                        case "010":
                                            recommend_status.setText("待审核");
                                            break;
                                        case "020":
                                            recommend_status.setText("审核中");
                                            break;
                                        case "030":
                                            recommend_status.setText("待打款");
                                            break;
                                        case "040":
                                            recommend_status.setText("已打款");
                                            break;
                                        case "050":
                                            recommend_status.setText("审核未通过");
                                            break;
                                    }
                                }else {
                                    recommend_value.setVisibility(View.VISIBLE);
                                    recommend_detail_layout.setVisibility(View.GONE);
                                }
                            }
                        }else {
                            recommend_detail_layout.setVisibility(View.GONE);
                            recommend_value.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Called after the branch so the base Handler still sees every message.
                super.handleMessage(msg);
            }
        };
        // The host must be a BaseActivity, since the application and login helpers are reached
        // through it.
        activity= (BaseActivity) getActivity();
        // The flag is read once when the view is built; it only changes again through the login
        // reply above.
        islogin=activity.getappliction().islogin(getContext());
        // All seven clickable areas share this fragment as their listener, and onClick tells them
        // apart by view ID.
        v.findViewById(R.id.recomond_btn).setOnClickListener(this);
        v.findViewById(R.id.sign_up_btn).setOnClickListener(this);
        v.findViewById(R.id.rec_friend_btn).setOnClickListener(this);
        v.findViewById(R.id.my_agent_btn).setOnClickListener(this);
        v.findViewById(R.id.my_ask_btn).setOnClickListener(this);
        v.findViewById(R.id.recommend_layout).setOnClickListener(this);
        v.findViewById(R.id.subsidy_layout).setOnClickListener(this);
        recmoned_name= (TextView) v.findViewById(R.id.recmoned_name);
        subsidy_value= (TextView) v.findViewById(R.id.subsidy_value);
        butie_layout= (RelativeLayout) v.findViewById(R.id.butie_layout);
        factory_name_type= (TextView) v.findViewById(R.id.factory_name_type);
        butie_money= (TextView) v.findViewById(R.id.butie_money);
        counter= (TextView) v.findViewById(R.id.butie_counter);
        recmoned_money= (TextView) v.findViewById(R.id.recmoned_money);
        recommend_status= (TextView) v.findViewById(R.id.recommend_counter);
        recommend_value= (TextView) v.findViewById(R.id.recommend_value);
        recommend_detail_layout=v.findViewById(R.id.recommend_detail_layout);
    }

    @Override
    public void onClick(View v) {
        // A new Intent and a new login dialog are made on every tap, and the dailog field is
        // replaced, so the handler always dismisses the progress dialog of the latest one.
        Intent intent=new Intent();
        dailog=new LoginDailog(activity);
        switch (v.getId()){
            case R.id.subsidy_layout:
                if (islogin){
                    intent.setClass(getActivity(),MyRecommendActivity.class);
                    startActivity(intent);
                }else {
                    // The dialog is given the handler and the three codes, so its login, register
                    // and code replies come back through handleMessage.
                    dailog.initlistener(handler,LOGIN_SUCCES,REGIST_SUCCES,CODE_SUCCES);
                }
                break;
            case R.id.sign_up_btn:
                // Works without login; it depends only on a recommended-factory reply having
                // arrived, and passes its ID as "fid" and its name as "fname".
                if (factory!=null){
                    intent.setClass(getActivity(),DetailActivity.class);
                    intent.putExtra("fid",factory.getWfId());
                    intent.putExtra("fname",factory.getWfName());
                    startActivity(intent);
                }else {
                    Toast.makeText(activity,"暂无补贴工厂",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.recommend_layout:
                if (islogin){
                    intent.setClass(getActivity(), InviterActivity.class);
                    startActivity(intent);
                }else {
                    dailog.initlistener(handler,LOGIN_SUCCES,REGIST_SUCCES,CODE_SUCCES);
                }
                break;
            // With no break, this falls through to rec_friend_btn, so both buttons share the same
            // login check and open the invite-friend screen.
            case R.id.recomond_btn:

            case R.id.rec_friend_btn:
                if (islogin){
                    intent.setClass(getActivity(),InviteFriendActivity.class);
                    startActivity(intent);
                }else {
                    dailog.initlistener(handler,LOGIN_SUCCES,REGIST_SUCCES,CODE_SUCCES);
                }

                break;
            case R.id.my_agent_btn:
                if (islogin){
                    intent.setClass(getActivity(),MyAgentActivity.class);
                    startActivity(intent);
                }else {
                    dailog.initlistener(handler,LOGIN_SUCCES,REGIST_SUCCES,CODE_SUCCES);
                }

                break;
            case R.id.my_ask_btn:
                if (islogin){
                    intent.setClass(getActivity(),FactoryCircleActivity.class);
                    // The screen title is passed under the "title" key held in TITLE.
                    intent.putExtra(TITLE,"我的提问");
                    startActivity(intent);
                }else {
                    dailog.initlistener(handler,LOGIN_SUCCES,REGIST_SUCCES,CODE_SUCCES);
                }
                break;

        }

    }
}
