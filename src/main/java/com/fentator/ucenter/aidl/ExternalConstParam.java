/*
 * Holds shared static constants and no behavior: two broadcast intent action strings,
 * activation-state and user-info result codes, and string keys and tags for requests, broadcasts
 * and token results.
 */
package com.fentator.ucenter.aidl;

public class ExternalConstParam {

    public final static String ACTION_INTENT_LOGIN = "com.fentator.ucenter.userlogin";

    public final static String ACTION_INTENT_USEREXIT = "com.fentator.ucenter.userexit";

    public static final int IS_NOT_ACTIVESTATE = 0;    //未激活
    public static final int IS_ACTIVESTATE = 1;        //已激活



    /**
     * 应用名称及类型
     */
    public static final String APP_REQUEST_TYPE = "app_request_type";

    public static final String ETONCLOUD = "EC";   //云服务使用
    public static final String ETONBBS = "EB";    //bbs使用
    public static final String BAIDU_TOKEN_STATUS = "baidu_token_status";
    /**
     * These result codes reuse the values 0 and 1 of the activation-state pair, so an int alone
     * doesn't tell which pair it came from.
     */
    public static final int GETUSERINFO_FAIL = 0;
    public static final int GETUSERINFO_SUCCESS = 1;
    public static final  String BROADCAST_DATA = "broadcastdata";
    public static final String GET_BAIDU_TOKEN = "getBaiduToken";
    public static final String GET_BAIDU_TOKEN_EXCEPTION = "exception";
}
