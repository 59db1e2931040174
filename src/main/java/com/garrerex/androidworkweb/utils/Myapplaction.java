/*
 * Application class that starts crash reporting when created and holds the session. User name, id,
 * phone, agent id and the login flag are cached in fields and mirrored in SharedPreferences under
 * the Common keys, while agent, user and cookie live only in memory. Getters take a Context
 * because they load from preferences the first time a field is null, and setters write to both
 * preferences and the field.
 */
package com.garrerex.androidworkweb.utils;

import android.app.Application;
import android.content.Context;

import com.tencent.bugly.Bugly;
import com.garrerex.androidworkweb.entity.Agent;
import com.garrerex.androidworkweb.entity.User;

public class Myapplaction extends Application {
    private static final Myapplaction instantce=new Myapplaction();
    private boolean login;
    private boolean ismember;
    private Agent agent;
    private String cookie;

    private User user;
    private String phonenumber;
    private String username;
    private String userId;
    private String aid;

    public String getUsername(Context context) {
        // After the first read the field holds at least the empty default, so preferences are not
        // read again until setUsername changes it.
        if (username==null) {
            username=(String) SharedPreferencesUtils.getParam(context,Common.USERNAME,"");
        }
            return username;
    }


    public void setUsername(Context context,String username) {
        SharedPreferencesUtils.setParam(context,Common.USERNAME,username);
        this.username = username;
    }


    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }


    public User getLoginUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


    public String getUserId(Context context) {
        if (userId==null) {
            userId=(String) SharedPreferencesUtils.getParam(context,Common.CID,"");
        }
        return userId;
    }

    public void setUserId(Context context,String userId) {
        SharedPreferencesUtils.setParam(context,Common.CID,userId);
        this.userId = userId;
    }
    public String getPhonenumber(Context context) {
        if (phonenumber==null) {
            phonenumber=(String) SharedPreferencesUtils.getParam(context,Common.PHONE,"");
        }
        return phonenumber;
    }

    public void setPhonenumber(Context context,String phonenumber) {
        // Both the field and preferences are updated; the order of the two writes differs between
        // setters but has no effect on the result.
        this.phonenumber = phonenumber;
        SharedPreferencesUtils.setParam(context,Common.PHONE,phonenumber);
    }
    public static Myapplaction getInstantce() {
        return instantce;
    }

    public void setLogin(Context context,boolean login) {
        SharedPreferencesUtils.setParam(context,Common.ISLOGIN,login);
        this.login = login;
    }
    public boolean islogin(Context context) {
        // false also means not yet loaded, so while the user is logged out every call reads
        // preferences again; once true, the field is returned as is.
        if (!login){
            login= (boolean) SharedPreferencesUtils.getParam(context,Common.ISLOGIN,false);
            LogUtil.printinfo(login);
        }
        LogUtil.printinfo("是否登录："+login);
        return login;
    }
    @Override
    public void onCreate() {
        // 参数1：上下文对象， 参数2：APPID，  参数3：是否开启调试模式
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false);
        super.onCreate();
    }

    /**
     * Same lazy pattern as getUsername, using the AID key.
     */
    public String getAid(Context context) {
        if (aid==null) {
            aid=(String) SharedPreferencesUtils.getParam(context,Common.AID,"");
        }
        return aid;
    }

    public void setAid(Context context,String aid) {
        this.aid = aid;
        SharedPreferencesUtils.setParam(context,Common.AID,aid);
    }
}
