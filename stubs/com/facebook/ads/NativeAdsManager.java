// Stand-in for the Facebook Audience Network SDK: native ads that never load; a load ends in onAdError (no fill).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {

    public interface Listener {

        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private Listener listener;
    private boolean loading;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        loadAds(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * This stub ignores the cache flag and never calls onAdsLoaded, unlike the real SDK; each load
     * only reports no fill.
     */
    public void loadAds(NativeAd.MediaCacheFlag mediaCacheFlag) {
        if (loading)
            return;
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener != null)
                    listener.onAdError(AdError.NO_FILL);
            }
        });
    }
}
