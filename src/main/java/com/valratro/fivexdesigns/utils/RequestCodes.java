/*
 * Request codes for permission requests and activities started for a result. Each code is
 * distinct, so result callbacks can tell callers apart. A key string for the FCM token is kept
 * here too.
 */
package com.valratro.fivexdesigns.utils;

public class RequestCodes {

    public static final int PERMISSION_CAMERA = 1001;
    public static final int PERMISSION_GALLERY = 1002;
    public static final int PERMISSION_MY_WORK = 1003;
    public static final int PERMISSION_MY_IDEAS = 1004;
    public static final int PERMISSION_EDITOR = 1005;
    public static final int PERMISSION_REQUEST = 1006;
    public static final int STORAGE_PERMISSION = 1007;
    public static final int ACCESS = 1009;
    public static final int APP_SETTINGS = 1010;
    public static final int MY_GALLERY = 1011;
    public static final int DASHBOARD = 1012;
    public static final int START_AD = 1013;
    public static final int CHOOSER = 1014;
    public static final int SHARE = 1015;

    public static final String FCM_TOKEN_KEY = "fcm_token";
}
