/*
 * Shows one factory's detail page, whose id and name arrive as the intent extras "fid" and
 * "fname". onCreate builds the views and a single Handler, then initdate reads the local "mycare"
 * table to decide the favourite state and posts the detail request. Every network reply comes back
 * to that Handler with one of the *_SUCCES codes in msg.what. A successful detail reply fills the
 * page and then triggers the subsidy request, whose reply starts a per-second countdown. The
 * options menu, the favourite toggle and the button clicks all read and write the shared fields
 * islike, detail, database and myProgressDialog.
 */
package com.garrerex.androidworkweb.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.adpter.MainViewPager;
import com.garrerex.androidworkweb.db.DbHelper;
import com.garrerex.androidworkweb.entity.Agent;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.entity.FactoryDetail;
import com.garrerex.androidworkweb.entity.Subsidy_Fc;
import com.garrerex.androidworkweb.entity.User;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.DateUtil;
import com.garrerex.androidworkweb.utils.LogUtil;
import com.garrerex.androidworkweb.utils.SharedPreferencesUtils;
import com.garrerex.androidworkweb.view.AgentDailog;
import com.garrerex.androidworkweb.view.LoginDailog;
import com.garrerex.androidworkweb.view.MyProgressDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that are passed to postdata or LoginDailog and come back as msg.what; the
     * handler's switch picks the branch by these values, so each one must stay distinct.
     */
    private static final int CODE_SUCCES = 9;
    private static final int FAC_DETAIL_SUCCES = 0;
    private static final int GET_SUBSIDY_SUCCES = 5;
    private static final int LOGIN_SUCCES = 7;
    private static final int REGIST_SUCCES = 8;
    private static final int SIGN_UP_SUCCES = 6;
    private ViewPager detail_vp;
    /**
     * Stays null until a detail reply with status 200 is parsed, which is why the question button
     * checks it before opening the factory circle.
     */
    private FactoryDetail detail;
    private TextView find_subsidy, gongzi_text, fac_name, salary_info, work_info, company_info, subsidy_type, subsidy_value,
            subsidy_detail_text, count_down;
    private Button question_btn, consute_btn;
    private Handler handler;
    private MyProgressDialog myProgressDialog;
    private LinearLayout label_layout;
    private View subsidy_layout;
    /**
     * True while a "mycare" row with this fid exists; onCreateOptionsMenu picks the heart icon
     * from it, and refreshflollowstatus flips it.
     */
    boolean islike;
    private MenuItem item;
    private SQLiteDatabase database;
    private CountDownTimer myCountDownTimer;
    private String fid;
    private String fname;
    /**
     * Used as the extra key for the factory name; FactoryCircleActivity reads its title with the
     * same key "title".
     */
    private String title = "title";

    /**
     * Label backgrounds are picked by the label's index modulo the length of this array, so labels
     * repeat this colour order.
     */
    private int[] labelbg_res = {
            R.drawable.biaoqian_red_bg,
            R.drawable.biaoqian_blue_bg,
            R.drawable.biaoqian_green_bg
    };

    /**
     * initview must run before initdate, because initdate hands the handler created in initview to
     * postdata; in the other order the reply would have no handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initview();
        initdate();
        displaybackbtn();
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

    /**
     * Opens the writable database that stays open until onDestroy and is shared with
     * refreshflollowstatus.
     */
    private void initdate() {
        DbHelper dbHelper = new DbHelper(this, "city.s3db", null, 1);
        database = dbHelper.getWritableDatabase();
        fid = getIntent().getStringExtra("fid");
        // Any row with this fid marks the factory as followed; invalidating the menu makes
        // onCreateOptionsMenu redraw the icon.
        Cursor query = database.query("mycare", null, "fid=?", new String[]{fid}, null, null, null, null);
        if(query.getCount()>0){
            islike = true;
            supportInvalidateOptionsMenu();
        }
        query.close();
        fname = getIntent().getStringExtra("fname");

        getSupportActionBar().setTitle(fname);
        // With an empty or missing fid no request is sent, so the page keeps its layout defaults
        // and no progress dialog appears.
        if (!TextUtils.isEmpty(fid)) {
            HashMap<String, String> parms = getparms();
            parms.put("fid", fid);
            // The dialog is shown here and dismissed at the start of the handler, whichever reply
            // arrives.
            myProgressDialog = MyProgressDialog.getInstance(this);
            myProgressDialog.show();
            postdata(handler, Common.facdetal, parms, FAC_DETAIL_SUCCES);
        }
    }

    private void initview() {
        label_layout = (LinearLayout) findViewById(R.id.label_layout);
        detail_vp = (ViewPager) findViewById(R.id.detail_vp);
        find_subsidy = (TextView) findViewById(R.id.find_subsidy);
        gongzi_text = (TextView) findViewById(R.id.gongzi_text);
        fac_name = (TextView) findViewById(R.id.factory_name);
        salary_info = (TextView) findViewById(R.id.salary_info);
        subsidy_layout = findViewById(R.id.subsidy_layout);
        work_info = (TextView) findViewById(R.id.work_info);
        company_info = (TextView) findViewById(R.id.company_info);
        subsidy_type = (TextView) findViewById(R.id.subsidy_type);
        subsidy_value = (TextView) findViewById(R.id.subsidy_value);
        subsidy_detail_text = (TextView) findViewById(R.id.subsidy_detail_text);
        count_down = (TextView) findViewById(R.id.count_down);
        question_btn = (Button) findViewById(R.id.question_btn);
        question_btn.setOnClickListener(this);
        consute_btn = (Button) findViewById(R.id.consute_btn);
        consute_btn.setOnClickListener(this);
        find_subsidy.setOnClickListener(this);
        findViewById(R.id.free_baomin_btn).setOnClickListener(this);
        // Every reply's msg.obj is a JSON string that is parsed into CommonInfo before the switch,
        // so all branches share the status, data and msg fields.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.dismiss();
                }
                CommonInfo commonInfo = getGson().fromJson((String) msg.obj, CommonInfo.class);
                switch (msg.what) {
                    case FAC_DETAIL_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            JsonElement data = commonInfo.getData();
                            detail = getGson().fromJson(data.toString(), FactoryDetail.class);
                            fac_name.setText(detail.getWfName());
                            gongzi_text.setText(detail.getWfSalaryMin() + "-" + detail.getWfSalaryMax() + "元");
                            salary_info.setText(detail.getWfSalaryDesc());
                            work_info.setText(detail.getWfWorkDesc());
                            company_info.setText(detail.getWfDesc());
                            // The path at index 0 is skipped and only the rest go to the pager;
                            // for example, four paths give three pages.
                            JsonArray array = detail.getPathList().getAsJsonArray();
                            ArrayList<String> imageurls = new ArrayList<>();
                            for (int i = 0; i < array.size(); i++) {
                                if (i == 0) {
                                    continue;
                                }
                                String images = array.get(i).getAsString();
                                imageurls.add(images);
                            }
                            detail_vp.setAdapter(new MainViewPager(DetailActivity.this, imageurls));
                            // Labels are comma separated and each becomes its own TextView;
                            // "a,b,c,d" gives four labels coloured red, blue, green and red. An
                            // empty string still yields one empty label, since split returns a
                            // single empty element.
                            String wfLable = detail.getWfLable();
                            String[] split = wfLable.split(",");
                            for (int i = 0; i < split.length; i++) {
                                TextView inflate = (TextView) getLayoutInflater().inflate(R.layout.lable_text, null);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                inflate.setLayoutParams(layoutParams);
                                layoutParams.setMargins(5, 0, 5, 0);
                                inflate.setText(split[i]);
                                // label backgrounds cycle through the available colors
                                inflate.setBackgroundResource(labelbg_res[i % labelbg_res.length]);
                                label_layout.addView(inflate);
                            }
                            //补贴活动
                            getsubsidy(detail.getWfId());
                        }
                        break;
                    case REGIST_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            Toast.makeText(getcontext(), "注册成功!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getcontext(), "登陆失败!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case LOGIN_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            // Copies the logged-in user into the application state; the head image
                            // URL is saved to preferences only when the server sends one.
                            User user = getGson().fromJson(commonInfo.getData(), User.class);
                            getappliction().setUserId(getcontext(), user.getWcId());
                            getappliction().setLogin(getcontext(), true);
                            getappliction().setAid(getcontext(), user.getaId());
                            getappliction().setUsername(getcontext(), user.getWcName());
                            getappliction().setPhonenumber(getcontext(), user.getWcIphone());
                            getappliction().setUser(user);
                            getappliction().setLogin(getcontext(), true);
                            if (user.getWcHeadUrl() != null) {
                                SharedPreferencesUtils.setParam(getcontext(), "head", user.getWcHeadUrl());
                            }
                        } else {
                            Toast.makeText(getcontext(), "登陆失败!" + commonInfo.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case GET_SUBSIDY_SUCCES:
                        // The list is only handled when the status is 200 and data is a JSON
                        // array; any other reply leaves the subsidy views unchanged.
                        if (commonInfo.getStatus() == 200 && commonInfo.getData().isJsonArray()) {
                            Type listType = new TypeToken<ArrayList<Subsidy_Fc>>() {
                            }.getType();
                            ArrayList<Subsidy_Fc> subsidylist = getGson().fromJson(commonInfo.getData(), listType);
                            if (subsidylist.size() > 0) {
                                for (int i = 0; i < subsidylist.size(); i++) {
                                    Subsidy_Fc subsidy = subsidylist.get(i);
                                    // The span is in milliseconds and is turned into whole days
                                    // further down by integer division; for example, a 30.5-day
                                    // span is shown as 30 days.
                                    long timeduration = subsidy.getEffectivetimeend() - subsidy.getEffectivetimestart();
                                    Date d1 = new Date(subsidy.getEffectivetimestart());
                                    Date d2 = new Date(subsidy.getEffectivetimeend());
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                    String starttime = format.format(d1);
                                    String endtime = format.format(d2);
                                    // Only the first subsidy sets the countdown and the detail
                                    // text, while subsidy_value is rewritten on every pass, so it
                                    // ends up showing the last entry.
                                    if (i == 0) {
                                        Typeface fontFace = Typeface.createFromAsset(getAssets(), "font/DS-DIGI.TTF");
                                        count_down.setTypeface(fontFace);
                                        count_down.setTextSize(15);
                                        count_down.setTextColor(Color.RED);
                                        count_down.setTextSize(25);
                                        // The countdown runs from now until
                                        // DateUtil.getTimesnight(), ticking once per second.
                                        long time = DateUtil.getTimesnight() - System.currentTimeMillis();
                                        myCountDownTimer = new MyCountDownTimer(time, 1000);
                                        myCountDownTimer.start();
                                        subsidy_detail_text.setText("自" + starttime + "起入职满" + (timeduration / (24 * 60 * 60 * 1000)) + "天,即可领取");
                                        subsidy_detail_text.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                                    }
                                    // A description that mentions both 男 and 女 is shown as it is;
                                    // otherwise the amount is shown followed by 元.
                                    if (subsidy.getSdesc().contains("男") && subsidy.getSdesc().contains("女")) {
                                        subsidy_value.setText(subsidy.getSdesc());
                                    } else {
                                        subsidy_value.setText(subsidy.getSmoney() + "元");
                                    }

                                }
                            } else {
                                subsidy_detail_text.setText("该企业暂无补贴活动");
                            }
                        }
                        break;
                    case SIGN_UP_SUCCES:
                        // A successful sign-up also closes this page.
                        if (commonInfo.getStatus() == 200) {
                            Toast.makeText(DetailActivity.this, "报名成功，稍后经纪人将与您联系,请保持电话畅通", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(DetailActivity.this, commonInfo.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case CODE_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            Toast.makeText(getcontext(), "发送验证码成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getcontext(), "发送验证码失败，请检查网络重试", Toast.LENGTH_SHORT).show();
                        }
                }
            }
        };

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in initdate, and stops the subsidy countdown.
        database.close();
        // Cancelling stops onTick from writing to count_down after the activity is gone; the timer
        // is null when no subsidy list arrived.
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
    }

    /**
     * Runs again after every supportInvalidateOptionsMenu call, so the icon always follows the
     * current islike value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_factory_detail, menu);
        item = menu.findItem(R.id.action_like);
        if (islike) {
            item.setIcon(R.mipmap.like_select);
        } else {
            item.setIcon(R.mipmap.like);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_like:
                //收藏工厂
                refreshflollowstatus();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the favourite state: when following, it inserts a row with fid and fname, and when
     * unfollowing it deletes every row matching fid. The insert's return value is logged and is -1
     * if SQLite failed. Both paths refresh the menu icon.
     */
    private void refreshflollowstatus() {
        if(!islike) {
            islike = true;
            ContentValues contentValues = new ContentValues();
            contentValues.put("fid", fid);
            contentValues.put("fname", fname);
            long mycare = database.insert("mycare", null, contentValues);
            LogUtil.printinfo(mycare);
            Toast.makeText(this, "关注成功", Toast.LENGTH_SHORT).show();
            supportInvalidateOptionsMenu();
        }else {
            islike = false;
            database.delete("mycare","fid=?",new String[]{fid});
            Toast.makeText(this, "取消关注", Toast.LENGTH_SHORT).show();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        // A LoginDailog is made on every click, but only the login paths wire it up. They pass the
        // handler and the three login codes so its replies land in the LOGIN, REGIST and CODE
        // branches, and they take over its progress dialog so the handler can dismiss it.
        final LoginDailog dailog = new LoginDailog(this);
        switch (v.getId()) {
            case R.id.question_btn:
                if (getappliction().islogin(this)) {
                    if (detail != null) {
                        Intent intent = new Intent(this, FactoryCircleActivity.class);
                        intent.putExtra(title, detail.getWfName());
                        intent.putExtra("fid", detail.getWfId());
                        startActivity(intent);
                    }
                } else {
                    dailog.initlistener(handler, LOGIN_SUCCES, REGIST_SUCCES, CODE_SUCCES);
                    myProgressDialog = dailog.getMyProgressDialog();
                }
                break;
            case R.id.consute_btn:
                // Logged-out users get the dialog with a null agent; logged-in users get the agent
                // stored in the application.
                AgentDailog agentDailog = new AgentDailog(this);
                if (!getappliction().islogin(getcontext())) {
                    agentDailog.initview("400-0123456", null);
                } else {
                    Agent agent = getappliction().getAgent();
                    agentDailog.initview("400-0123456", agent);
                }
                break;
            case R.id.free_baomin_btn:
                if (getappliction().islogin(getcontext())) {
                    // The sign-up request sends the factory id and the stored user id; its reply
                    // is handled under SIGN_UP_SUCCES.
                    HashMap<String, String> parms = getparms();
                    parms.put("fid", fid);
                    parms.put("cid", getappliction().getUserId(getcontext()));
                    postdata(handler, Common.free_sign, parms, SIGN_UP_SUCCES);
                } else {
                    dailog.initlistener(handler, LOGIN_SUCCES, REGIST_SUCCES, CODE_SUCCES);
                    myProgressDialog = dailog.getMyProgressDialog();
                }
                break;
            case R.id.find_subsidy:
                // Each click flips the subsidy section between shown and hidden and swaps the link
                // text to match.
                if (subsidy_layout.getVisibility() == View.GONE) {
                    find_subsidy.setText("隐藏企业全部补贴>");
                    subsidy_layout.setVisibility(View.VISIBLE);
                } else {
                    find_subsidy.setText("查看企业全部补贴>");
                    subsidy_layout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * The reply is handled in the handler's GET_SUBSIDY_SUCCES branch.
     */
    public void getsubsidy(String fid) {
        HashMap<String, String> parms = getparms();
        parms.put("fid", fid);
        postdata(handler, Common.fac_subsidy, parms, GET_SUBSIDY_SUCCES);
    }

    //倒计时
    private class MyCountDownTimer extends CountDownTimer {
        private final long millisInFuture;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.millisInFuture = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining milliseconds into hours, minutes and seconds with no zero
            // padding; for example, 3,725,000 ms gives 1 hour, a remainder of 125,000, then 2
            // minutes and 5 seconds, shown as "1:2:5".
            long minite = millisUntilFinished % (60 * 60 * 1000);
            long second = minite % (60 * 1000);
            count_down.setText(millisUntilFinished / (60 * 60 * 1000) + ":" + minite / (60 * 1000) + ":" + second / 1000);
        }

        /**
         * Nothing happens at the end, so the text keeps the last value written by onTick.
         */
        @Override
        public void onFinish() {

        }
    }

}
