/*
 * Gson model for the app configuration response. Fields without @SerializedName take their JSON
 * keys from their own names; only more_apps is renamed. Int fields missing from the JSON stay 0
 * and string fields stay null, so readers must allow for those defaults.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResponseApp {

    public int statuscode;

    public int rotate_data;
    public int show_progress;
    public int direct_add;
    public int direct_add_progress;
    public int set_cancelable;
    public int add_data;
    public int photo_ideas;

    public int interstitial_position;
    public int direct_position;
    public int rotate_position;

    public String google_app_id;
    public String google_banner_id;
    public String google_interstitial_id;
    public String google_native_id;
    public String facebook_banner_id;
    public String facebook_interstitial_id;
    public String facebook_native_id;

    public String token;
    public String category_id;
    public String meta_data;

    public int update_app;
    public int current_version_code;
    public String update_url;

    @SerializedName("more_apps")
    public ArrayList<MoreAppData> moreAppDatas;
}
