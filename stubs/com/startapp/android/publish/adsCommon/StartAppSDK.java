// Stand-in for the StartApp SDK: initialization does nothing, as no ads are served.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String developerId, String appId, boolean returnAdsEnabled) {
    }
}
