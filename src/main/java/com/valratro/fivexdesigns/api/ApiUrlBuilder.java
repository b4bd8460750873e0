/*
 * Builds request URLs and form parameters for the backend, all rooted at the base_url string
 * resource. The app-data and images calls pair a URL with a RequestParams built from the package
 * name and values saved through AppUtils. Any value that was never stored falls back to an empty
 * string.
 */
package com.valratro.fivexdesigns.api;

import android.content.Context;

import com.android.objects.ImageData;
import com.fivex.tattoo.banane.wala.apps.R;
import com.loopj.android.http.RequestParams;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.RequestCodes;

public class ApiUrlBuilder {

    private static String getBaseUrl(Context context) {
        return context.getString(R.string.base_url);
    }

    public static String getAppDataUrl(Context context) {
        return getBaseUrl(context) + "app_data";
    }

    public static RequestParams buildAppDataParams(Context context) {
        RequestParams params = new RequestParams();
        params.put("package_name", context.getPackageName());
        params.put("fcm_token", AppUtils.getString(context, RequestCodes.FCM_TOKEN_KEY, ""));
        return params;
    }

    public static String getImagesUrl(Context context) {
        return getBaseUrl(context) + "images";
    }

    public static RequestParams getImageParams(Context context, String offset, String pageSize) {
        RequestParams params = new RequestParams();
        params.put("category_id", AppUtils.getString(context, "category_id", ""));
        params.put("token", AppUtils.getString(context, "token", ""));
        params.put("offset", offset);
        params.put("pagesize", pageSize);
        return params;
    }

    public static String getImageUrl(Context context, ImageData image) {
        // The id and hash are appended as they are. The width overload adds its value with &
        // because this URL already carries a query string.
        return getBaseUrl(context) + "image/" + image.id + "?hash=" + image.hash;
    }

    public static String getImageUrl(Context context, ImageData image, int width) {
        return getImageUrl(context, image) + "&width=" + width;
    }
}
