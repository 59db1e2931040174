/*
 * Constants shared across the app: endpoint URLs built on one base address, and the key names used
 * to store and pass user and factory data.
 */
package com.garrerex.androidworkweb.utils;

public class Common {
    public static final int NET_ERROR = -1;  //网络异常
    // The backend's address; the JVM system property workweb.host points it elsewhere (README).
    public static final String HOST=
            System.getProperty("workweb.host", "http://203.0.113.10:8080");
    /**
     * CID, AID, PHONE, ISLOGIN and USERNAME are the SharedPreferences keys that Myapplaction reads
     * and writes; the CID key holds the user id.
     */
    public static final String CID = "cid";
    public static final String AID = "aid";
    /**
     * Each URL below is joined with HOST once, when this class is first loaded, so the
     * workweb.host property must be set before then; e.g. faclist is HOST followed by
     * /work/factory/pageFactory.
     */
    public static String faclist = HOST+"/work/factory/pageFactory";
    public static String facdetal = HOST+"/work/factory/byFid";
    /**
     * Not final, so any code can change this shared value at run time.
     */
    public static int rows = 10;
    public static final String PHONE = "phone";
    public static String fac_subsidy=HOST+"/work/factory/findSub";
    public static String free_sign =HOST+"/work/factory/addFactory" ;
    public static final String PATHLIST = "pathlist";
    public static final String ISLOGIN = "islogin";
    public static final String USERNAME = "username";
    public static String get_sign_code=HOST+"/work/customer/code";   //获取验证码
    public static String login=HOST+"/work/customer/login";      //登录
    public static String regist=HOST+"/work/customer/register";   //注册
    public static final String FNAME = "fname";
    public static final String FID = "fid";
    public static final String HEAD = "head";
    public static String recomond=HOST+"/work/customer/addFriend";
    public static String my_agent=HOST+"/work/agent/agentByCid";
    public static String rec_factory=HOST+"/work/factory/maxMoney";
    public static String logout=HOST+"/work/customer/loginOut";
    public static String rec_list=HOST+"/work/recommend/friendsList";
    public static String update_head=HOST+"/work/customer/uploadHead";
    public static String about_us =HOST+"/work/about/appdesc" ;
    public static final String FOLLOW = "follow";
    public static String URI = "url";
    public static String my_subsidy =HOST+"/work/factory/queryMyBuTie" ;
    public static String my_withDrawl =HOST+"/work/drawl/withDrawl" ;
    public static String my_withDrawl_query =HOST+"/work/drawl/queryWthDrawl" ;
    public static String queryFactoryNews =HOST+"/work/factory/queryFactoryNews" ;
    public static String replayNote =HOST+"/work/factory/replayNote" ;
    public static String createZan=HOST+"/work/factory/clickPraise" ;
    public static String askNote=HOST+"/work/factory/askNote" ;
    public static String upload_imag=HOST+"/work/drawl/uploadImg" ;
    public static final String MAIN_FLAG = "main_flag";
}
