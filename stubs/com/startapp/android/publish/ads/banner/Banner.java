// Stand-in for the StartApp SDK: an empty banner view; its load, started when it is made, ends in onFailedToReceiveAd.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {

    private BannerListener bannerListener;

    public Banner(Context context) {
        super(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bannerListener != null)
                    bannerListener.onFailedToReceiveAd(Banner.this);
            }
        });
    }

    // Never filled: the empty banner takes no room.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }
}
