/*
 * Shows ads and asks for storage permission on behalf of the activities that extend this class.
 * The ad types are banners, native ads, counted and direct interstitials, and StartApp exit and
 * rewarded ads. Each ad type picks its network from the add_data value returned by AppUtils
 * (default 4). Each failure listener then falls back along a fixed chain that ends at StartApp or
 * at no ad. Banners go into the adLayout view and native ads into fl_adplaceholder, and load state
 * is kept in fields shared by the loaders and their SDK callbacks. The lifecycle overrides forward
 * to the Google views and the shared StartAppAd, and onDestroy releases the views and cancels the
 * banner rotation.
 */
package com.valratro.fivexdesigns;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.dialogs.DialogHelper;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.Date;

/**
 * Extends AppCompatActivity, so getHostActivity can return this object as the FragmentActivity
 * that every AppUtils, AnalyticsTracker and DialogHelper call receives as its context.
 */
public class BaseAdActivity extends AppCompatActivity {

    //Loggers
    private String logTag = "LocalBaseActivity";
    //Progress Dialog
    private ProgressDialog progressDialog;

    //Instances
    public DialogHelper dialogHelper = new DialogHelper();
    /**
     * Created while the activity is being constructed, so it posts to the looper of the thread
     * that builds the activity, the main thread for an Activity. Only rotateRunnable is posted
     * through it, and onDestroy removes that runnable again.
     */
    public Handler handler = new Handler();

    // Start App
    private StartAppAd startAppAd = new StartAppAd(this);

    //Google Banner
    private com.google.android.gms.ads.AdView googleBannerView;

    //Facebook Banner
    private LinearLayout bannerLayout;
    /**
     * Current Facebook banner view. Each loadFacebookBanner call replaces it, and it is destroyed
     * and set to null on a load error or in onDestroy.
     */
    private AdView facebookBannerView;
    /**
     * One listener instance serves every Facebook banner this activity creates, including the
     * retry. Its callbacks therefore act on the current facebookBannerView field and ignore the Ad
     * argument.
     */
    private AdListener facebookBannerListener = new AdListener() {
        @Override
        public void onLoggingImpression(Ad ad) {
            Logger.log(logTag,"adFacebookListener:onLoggingImpression");
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            try{
                Logger.log(logTag,"adFacebookListener:onError"+adError.getErrorMessage());
                // Clearing adLoaded stops showRotateAd from starting a rotation while no banner is
                // showing.
                adLoaded = false;
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Banner Failed To ReceiveAd");
                // The failed view is destroyed and dropped before any fallback, so the next loader
                // starts from an empty field and onDestroy never sees this view.
                if (facebookBannerView != null) {
                    facebookBannerView.destroy();
                    facebookBannerView = null;
                }
                // The layout is emptied and hidden while nothing is loaded. Whichever loader runs
                // next adds its own view and makes the layout visible again.
                if(bannerLayout != null){
                    bannerLayout.removeAllViews();
                    if (bannerLayout.getVisibility() == View.VISIBLE)
                        bannerLayout.setVisibility(View.GONE);
                }
                // bannerRetried allows a single retry for the whole activity. Both banner
                // listeners set it and nothing in this class clears it. After the first failure of
                // either network, every later failure moves down the chain instead of retrying.
                if(!bannerRetried){
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Banner Add Retry");
                    bannerRetried = true;
                    // First Facebook failure: the same network is requested once more, and a
                    // second Facebook failure lands in the else branch below.
                    loadFacebookBanner(true);
                }
                else{
                    // Second failure: with add_data 2 or 3 the chain tries Google at the fixed
                    // BANNER size if a Google id is set, and otherwise StartApp. Trace for
                    // add_data 2: Facebook, Facebook again, Google, then StartApp when Google also
                    // fails, because the Google listener only returns to Facebook for add_data 1
                    // or 4.
                    if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 2 || AppUtils.getInt(getHostActivity(),"add_data", 4) == 3){
                        if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0){
                            bannerRetried = true;
                            loadGoogleBanner(true);
                        }
                        else
                            loadStartAppBanner();
                    }
                    else {
                        loadStartAppBanner();
                    }
                }
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }
        @Override
        public void onAdLoaded(Ad ad) {
            try{
                Logger.log(logTag,"adFacebookListener:onAdLoaded");
                // Set to true by all three banner listeners, and read by showRotateAd before it
                // starts a rotation.
                adLoaded = true;
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Banner Add Displayed");
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }
        @Override
        public void onAdClicked(Ad ad) {
            try{
                Logger.log(logTag,"adFacebookListener:onAdClicked");
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Banner Add Clicked");
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }
    };

    //Banner retry
    private boolean bannerRetried = false;

    //Google Banner Listener
    private com.google.android.gms.ads.AdListener googleBannerListener = new com.google.android.gms.ads.AdListener() {
        // Google counterpart of facebookBannerListener. One shared instance handles the first
        // Google request, the retry and any fallback from Facebook.
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            try{
                Logger.log(logTag,"adGoogleListener:onAdFailedToLoad"+errorCode);
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Banner Failed To ReceiveAd");
                adLoaded = false;
                if (googleBannerView != null) {
                    googleBannerView.destroy();
                    googleBannerView = null;
                }
                if(bannerLayout != null){
                    bannerLayout.removeAllViews();
                    if (bannerLayout.getVisibility() == View.VISIBLE)
                        bannerLayout.setVisibility(View.GONE);
                }
                // First Google failure retries Google with fixedSize true. The second request
                // therefore asks for the standard BANNER size instead of SMART_BANNER.
                if(!bannerRetried){
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Banner Add Retry");
                    bannerRetried = true;
                    loadGoogleBanner(true);
                }
                else{
                    // Second failure: add_data 1 or 4 moves to Facebook if its id is set, and
                    // otherwise to StartApp. Trace for add_data 1: Google smart banner, Google
                    // fixed banner, Facebook, then StartApp once Facebook fails, since the
                    // Facebook listener only goes to Google for add_data 2 or 3. The chain
                    // therefore never loops.
                    if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 1 || AppUtils.getInt(getHostActivity(),"add_data", 4) == 4){
                        if (AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0){
                            bannerRetried = true;
                            loadFacebookBanner(true);
                        }
                        else
                            loadStartAppBanner();
                    }
                    else {
                        loadStartAppBanner();
                    }
                }
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try{
                Logger.log(logTag,"adGoogleListener:onAdLoaded");
                adLoaded = true;
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Banner Add Displayed");
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }

        // The Google SDK calls onAdOpened when the banner opens an overlay after a tap, so the
        // open is counted under the click label. onAdClicked below only logs.
        @Override
        public void onAdOpened() {
            super.onAdOpened();
            try{
                Logger.log(logTag,"adGoogleListener:onAdOpened");
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Banner Add Clicked");
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            Logger.log(logTag,"adGoogleListener:onAdLeftApplication");
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            Logger.log(logTag,"adGoogleListener:onAdImpression");
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            Logger.log(logTag,"adGoogleListener:onAdClosed");
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            Logger.log(logTag,"adGoogleListener:onAdClicked");
        }
    };

    /**
     * True only from a native onAdLoaded until the next native load or failure. onResume, onPause
     * and onDestroy touch googleNativeAdView only while it is true.
     */
    private boolean nativeAdLoaded = false;
    /**
     * Whether the current banner, from any network, has reported a load. Each banner loader resets
     * it to false when it starts.
     */
    private boolean adLoaded = false;
    /**
     * Phase of a rotation cycle in rotateRunnable. It is true while the banner is hidden and the
     * runnable is waiting to show it again.
     */
    private boolean rotateReady = true;
    /**
     * Copied from the rotate_data value (default false) by loadBannerAd and showRotateAd. When it
     * is false, the runnable only makes the banner visible.
     */
    private boolean rotationEnabled = false;
    /**
     * When rotation is enabled, the runnable runs twice per rotation. showRotateAd sets
     * rotateReady to false and posts it. The first run sets rotateReady to true, hides the layout
     * and reposts itself 1000*3 = 3000 ms later. The second run sees true, sets it back to false
     * and shows the layout, which ends the cycle. Each rotation therefore hides the banner for
     * about three seconds.
     */
    protected Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            // With rotation disabled, the runnable still resets the phase and forces the layout
            // visible. A banner hidden by an earlier cycle therefore comes back.
            if (!rotationEnabled) {
                rotateReady = false;
                if (bannerLayout != null && bannerLayout.getVisibility() == View.GONE)
                    bannerLayout.setVisibility(View.VISIBLE);
            }
            else {
                if (!rotateReady) {
                    rotateReady = true;
                    if (bannerLayout != null && bannerLayout.getVisibility() == View.VISIBLE)
                        bannerLayout.setVisibility(View.GONE);
                    handler.postDelayed(rotateRunnable, 1000 *3);
                } else {
                    rotateReady = false;
                    if (bannerLayout != null && bannerLayout.getVisibility() == View.GONE)
                        bannerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Returns this activity. Every context-taking call in the class goes through this method, so
     * an override in a subclass would redirect all of them.
     */
    public FragmentActivity getHostActivity() {
        return this;
    }

    /**
     * <p>Load banner ad from the network selected by add_data</p>
     *
     */
    public void loadBannerAd(){
        // Network choice by add_data: 1 tries Google, then Facebook, then StartApp. 2 tries
        // Facebook, then Google, then StartApp. 3 uses Facebook or StartApp, and 4 uses Google or
        // StartApp. Any other value goes straight to StartApp. A network is used when its id
        // string has a non-zero length. First loads pass false, so a first Google banner uses
        // SMART_BANNER.
        try{
            // rotationEnabled is refreshed from rotate_data on every banner load, before any
            // network is chosen.
            setRotationEnabled(AppUtils.getBoolean(getHostActivity(), "rotate_data",false));
            Logger.log(logTag,"isRotateDataStop:"+AppUtils.getBoolean(getHostActivity(), "rotate_data",false));

            Logger.log(logTag,"ADD_DATA:"+AppUtils.getInt(getHostActivity(), "add_data", 4));
            if (AppUtils.getInt(getHostActivity(),"add_data", 4) == 1) {
                if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0)
                    loadGoogleBanner(false);
                else {
                    if (AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0)
                        loadFacebookBanner(false);
                    else
                        loadStartAppBanner();
                }
            } else if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2) {
                if (AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0)
                    loadFacebookBanner(false);
                else {
                    if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0)
                        loadGoogleBanner(false);
                    else
                        loadStartAppBanner();
                }
            } else if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 3) {
                if (AppUtils.getString(getHostActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0)
                    loadFacebookBanner(false);
                else
                    loadStartAppBanner();
            } else if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 4) {
                if (AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0)
                    loadGoogleBanner(false);
                else
                    loadStartAppBanner();
            } else {
                loadStartAppBanner();
            }
        }
        catch (Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * <p>Load Facebook Banner Ad</p>
     *
     * @param rotated true when reloading after a failed banner
     */
    private void loadFacebookBanner(boolean rotated){
        // adLoaded goes false before the request, so showRotateAd ignores the layout until this
        // banner calls onAdLoaded.
        adLoaded = false;
        // bannerLayout is looked up once and then cached. The software layer type is applied on
        // API 21 exactly, or on any device whose lowercased model name contains nexus. If adLayout
        // is absent, bannerLayout is null and setLayerType throws. The catch then logs it, and the
        // null checks below skip the layout steps.
        if (bannerLayout == null) {
            bannerLayout = (LinearLayout)findViewById(R.id.adLayout);
            try{
                boolean isLollipop = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if(isLollipop || isNexus){
                    bannerLayout.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                }
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }

        // is_tablet is a boolean resource, so its value follows the resource qualifiers of the
        // device. Tablets get the Facebook banner 90 high, and other devices get the one 50 high.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        // Every call builds a new AdView with the facebook_banner_id value, and the previous view
        // is dropped from the field.
        facebookBannerView = new AdView(getHostActivity(), AppUtils.getString(getHostActivity(),"facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID"), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        // The shared listener is attached before loadAd. The view is placed in the layout at once,
        // replacing any earlier banner view, and the layout is made visible while the request is
        // pending.
        facebookBannerView.setAdListener(facebookBannerListener);
        facebookBannerView.loadAd();
        if(bannerLayout != null) {
            bannerLayout.removeAllViews();
            bannerLayout.addView(facebookBannerView);
            if (bannerLayout.getVisibility() == View.GONE)
                bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * <p>Load Google Admob Banner Ad</p>
     *
     * @param fixedSize Set Fixed size for banner
     */
    private void loadGoogleBanner(boolean fixedSize){
        // Uses the same lookup and caching of bannerLayout as loadFacebookBanner. fixedSize is
        // true for the retry and for the fallback from Facebook, and selects BANNER. false selects
        // SMART_BANNER, whose width follows the screen.
        adLoaded = false;
        if (bannerLayout == null) {
            bannerLayout = (LinearLayout)findViewById(R.id.adLayout);
            try{
                boolean isLollipop = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if(isLollipop || isNexus){
                    bannerLayout.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                }
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }
        googleBannerView = new com.google.android.gms.ads.AdView(getHostActivity());
        googleBannerView.setAdUnitId(AppUtils.getString(getHostActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID"));
        if(fixedSize)
            googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        else
            googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        googleBannerView.setAdListener(googleBannerListener);
        // The two AdConfig test devices are registered on every request, so those devices receive
        // test ads. The same builder chain is used for every Google ad in this class.
        googleBannerView.loadAd(new AdRequest.Builder().addTestDevice(AdConfig.TEST_DEVICE_ID_1).addTestDevice(AdConfig.TEST_DEVICE_ID_2).build());
        if(bannerLayout != null) {
            bannerLayout.removeAllViews();
            bannerLayout.addView(googleBannerView);
            if (bannerLayout.getVisibility() == View.GONE)
                bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * <p>Load StartApp bannerAd</p>
     *
     */
    private void loadStartAppBanner(){
        // StartApp is the last banner step. Unlike the other two loaders, it looks up adLayout on
        // every call and applies the software layer from API 21 onward, or on devices whose model
        // name contains nexus.
        adLoaded = false;
        bannerLayout = (LinearLayout)findViewById(R.id.adLayout);
        try {
            boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
            if (isLollipopOrLater || isNexus) {
                bannerLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
        Banner startAppBanner = new Banner(getHostActivity());
        // Each StartApp banner gets its own listener. Failure only empties and hides the layout
        // and starts no further load.
        startAppBanner.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                try {
                    Logger.log(logTag, "loadStartAppBanner:onReceiveAd");
                    adLoaded = true;
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Start App", "Banner Add Displayed");
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }
            @Override
            public void onFailedToReceiveAd(View view) {
                try {
                    Logger.log(logTag, "loadStartAppBanner:onFailedToReceiveAd");
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Start App", "Banner Failed To ReceiveAd");
                    adLoaded = false;
                    // The null check matters because bannerLayout is reassigned on every StartApp
                    // call and is null when adLayout is missing.
                    if (bannerLayout != null) {
                        bannerLayout.removeAllViews();
                        if (bannerLayout.getVisibility() == View.VISIBLE)
                            bannerLayout.setVisibility(View.GONE);
                    }
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }
            @Override
            public void onClick(View view) {
                try {
                    Logger.log(logTag, "loadStartAppBanner:onClick");
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Start App", "Banner Add Clicked");
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }
        });
        if (bannerLayout != null) {
            bannerLayout.removeAllViews();
            bannerLayout.addView(startAppBanner);
            if (bannerLayout.getVisibility() == View.GONE)
                bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Google native express view, kept in a field so the lifecycle methods can resume, pause and
     * destroy it.
     */
    private NativeExpressAdView googleNativeAdView;
    /**
     * Manager for the Facebook native request. The scroll view built from it is the view that
     * appears on screen.
     */
    private com.facebook.ads.NativeAdsManager facebookNativeAdsManager;
    /**
     * Last scroll view added. It is removed from the frame before a new one is added.
     */
    private NativeAdScrollView facebookNativeAdScrollView;
    /**
     * The fl_adplaceholder frame. Whichever native loader runs first looks it up, and both loaders
     * reuse it.
     */
    private FrameLayout nativeAdPlaceholder;
    /**
     * <p>Load native ad from the network selected by add_data</p>
     *
     */
    public void loadNativeAd(){
        // add_data 2 or 3 tries Facebook native and 1 or 4 tries Google native, each only if its
        // id has a non-zero length. Any other add_data value, or an empty id, loads no native ad
        // and leaves the frame untouched.
        Logger.log(logTag,"ADD_DATA:"+AppUtils.getInt(getHostActivity(), "add_data", 4));
        if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 2 || AppUtils.getInt(getHostActivity(),"add_data", 4) == 3){
            if (AppUtils.getString(getHostActivity(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID").length() != 0)
                loadFacebookNativeAd();
        }
        else if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 1 || AppUtils.getInt(getHostActivity(),"add_data", 4) == 4){
            if (AppUtils.getString(getHostActivity(), "google_native_id", "YOUR_GOOGLE_NATIVE_ID").length() != 0)
                loadGoogleNativeAd();
        }
    }

    /**
     * <p>Load Facebook Native scroll Ad</p>
     *
     */
    private void loadFacebookNativeAd(){
        Logger.log(logTag,"LoadFacebookNativeAd : ");
        // Cleared at the start so the lifecycle methods leave the Google native view alone while a
        // Facebook request is pending.
        nativeAdLoaded = false;
        if(nativeAdPlaceholder == null) {
            nativeAdPlaceholder = (FrameLayout)findViewById(R.id.fl_adplaceholder);
            try{
                boolean isLollipop = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if(isLollipop || isNexus){
                    nativeAdPlaceholder.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                }
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }
        // The last argument asks the manager for a single native ad.
        facebookNativeAdsManager = new com.facebook.ads.NativeAdsManager(this, AppUtils.getString(getHostActivity(),"facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID"), 1);
        facebookNativeAdsManager.setListener(new com.facebook.ads.NativeAdsManager.Listener() {
            @Override
            public void onAdError(AdError adError) {
                try {
                    Logger.log(logTag, "LoadFacebookNativeAd : onAdError" + adError.getErrorMessage());
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Native Failed To ReceiveAd");
                    nativeAdLoaded = false;
                    // The frame is emptied and hidden before any fallback, so a failed Facebook
                    // request leaves no stale scroll view on screen.
                    nativeAdPlaceholder.removeAllViews();
                    nativeAdPlaceholder.setVisibility(View.GONE);
                    // For add_data 2 or 3 with a Google native id, Google native is tried next.
                    // The Google failure listener only goes back to Facebook for add_data 1 or 4,
                    // so this chain stops after two attempts.
                    if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 3) {
                        if (AppUtils.getString(getHostActivity(), "google_native_id", "YOUR_GOOGLE_NATIVE_ID").length() != 0)
                            loadGoogleNativeAd();
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdsLoaded() {
                Logger.log(logTag, "LoadFacebookNativeAd : onAdsLoaded");
                try {
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Native Install Add Displayed");
                    nativeAdLoaded = true;

                    // The previous scroll view is removed first, so the frame holds just one of
                    // them when ads load again.
                    if (facebookNativeAdScrollView != null)
                        nativeAdPlaceholder.removeView(facebookNativeAdScrollView);
                    facebookNativeAdScrollView = new NativeAdScrollView(getHostActivity(), facebookNativeAdsManager, com.facebook.ads.NativeAdView.Type.HEIGHT_100);

                    // The frame is made visible only after an ad has arrived, which keeps it
                    // hidden during the request.
                    nativeAdPlaceholder.addView(facebookNativeAdScrollView);
                    nativeAdPlaceholder.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
        facebookNativeAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
        facebookNativeAdsManager.loadAds();
    }

    /**
     * <p>Load Google Admob Native Ad</p>
     */
    private void loadGoogleNativeAd(){
        Logger.log(logTag,"LoadGoogleNativeAd : ");
        // Cleared at the start, so onPause and onDestroy skip this view until its onAdLoaded has
        // run.
        nativeAdLoaded = false;
        if(nativeAdPlaceholder == null) {
            nativeAdPlaceholder = (FrameLayout)findViewById(R.id.fl_adplaceholder);
            try{
                boolean isLollipop = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if(isLollipop || isNexus){
                    nativeAdPlaceholder.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                }
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
        }
        googleNativeAdView = new NativeExpressAdView(this);
        googleNativeAdView.setAdUnitId(AppUtils.getString(getHostActivity(),"google_native_id", "YOUR_GOOGLE_NATIVE_ID"));
        // In the Google AdSize constructor, a width of -1 means full width. The view therefore
        // spans its parent and is 80 dp high.
        googleNativeAdView.setAdSize(new com.google.android.gms.ads.AdSize(-1, 80));
        googleNativeAdView.loadAd(new AdRequest.Builder().addTestDevice(AdConfig.TEST_DEVICE_ID_1).addTestDevice(AdConfig.TEST_DEVICE_ID_2).build());
        googleNativeAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            // Google native failure: for add_data 1 or 4 with a Facebook native id, Facebook
            // native is tried next. The Facebook error listener only moves to Google for add_data
            // 2 or 3, so the pair never alternates indefinitely.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                Logger.log(logTag, "LoadGoogleNativeAd : onAdFailedToLoad" + errorCode);
                try {
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Native Failed To ReceiveAd");
                    nativeAdLoaded = false;
                    nativeAdPlaceholder.removeAllViews();
                    nativeAdPlaceholder.setVisibility(View.GONE);
                    if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 1 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 4) {
                        if (AppUtils.getString(getHostActivity(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID").length() != 0)
                            loadFacebookNativeAd();
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                Logger.log(logTag, "LoadGoogleNativeAd : onAdLoaded");
                try {
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Native Install Add Displayed");
                    nativeAdLoaded = true;

                    // removeAllViews clears any earlier scroll view or Google view, so the loaded
                    // Google view is the only child of the frame.
                    nativeAdPlaceholder.removeAllViews();
                    nativeAdPlaceholder.addView(googleNativeAdView);
                    nativeAdPlaceholder.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

                Logger.log(logTag, "LoadGoogleNativeAd : onAdOpened");
                try {
                    // As with the banner, opening the ad's overlay is recorded under the click
                    // label.
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Native Add Clicked");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.log(logTag, "LoadGoogleNativeAd : onAdClicked");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger.log(logTag, "LoadGoogleNativeAd : onAdClosed");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Logger.log(logTag, "LoadGoogleNativeAd : onAdImpression");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Logger.log(logTag, "LoadGoogleNativeAd : onAdLeftApplication");
            }
        });
    }

    /**
     * Resumes the Google ad views and the StartApp ad
     */
    @Override
    protected void onResume() {
        // The native view is resumed only while nativeAdLoaded is true. The two try blocks are
        // separate, so an exception from a Google view does not skip the StartApp resume.
        super.onResume();
        try {
            if (googleBannerView != null)
                googleBannerView.resume();
            if (googleNativeAdView != null && nativeAdLoaded)
                googleNativeAdView.resume();
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
        try{
            if (startAppAd != null)
                startAppAd.onResume();
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * Pauses the Google ad views and the StartApp ad
     */
    @Override
    protected void onPause() {
        // The Google views are paused before super.onPause and StartApp after it. Each SDK has its
        // own try block, as in onResume.
        try {
            if (googleBannerView != null)
                googleBannerView.pause();
            if (googleNativeAdView != null && nativeAdLoaded)
                googleNativeAdView.pause();
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
        super.onPause();
        try{
            if (startAppAd != null)
                startAppAd.onPause();
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * <p>Start App Saving Instance State</p>
     *
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The same Bundle is passed on to startAppAd after the framework has written its own state
        // into it.
        super.onSaveInstanceState(outState);
        try{
            if (startAppAd != null)
                startAppAd.onSaveInstanceState(outState);
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * <p>Start App Restoring Instance State</p>
     *
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // StartApp reads the Bundle before the framework restore runs.
        try{
            if (startAppAd != null)
                startAppAd.onRestoreInstanceState(savedInstanceState);
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * <p>Finish Activity for releasing all the addviews</p>
     *
     */
    @Override
    public void onDestroy(){
        try{
            // Removing any pending rotateRunnable first stops a delayed run from touching
            // bannerLayout after the activity is gone.
            handler.removeCallbacks(rotateRunnable);
            if(bannerLayout != null)
                bannerLayout.removeAllViews();
            // Both banner views are destroyed and set to null. Only one of them is normally
            // non-null, because each failure listener releases its own view.
            if (facebookBannerView != null) {
                facebookBannerView.destroy();
                facebookBannerView = null;
            }
            if (googleBannerView != null) {
                googleBannerView.destroy();
                googleBannerView = null;
            }
            // The Google native view is destroyed only when it had loaded, and the field keeps its
            // reference.
            if (googleNativeAdView != null && nativeAdLoaded) {
                googleNativeAdView.destroy();
            }
            // A progress dialog still on screen is dismissed, so its window is not leaked when the
            // activity is destroyed.
            showProgressDialog(false, false);
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
        super.onDestroy();
        try{
            // Runtime.gc only requests a collection, and the runtime is free to ignore it.
            Runtime.getRuntime().gc();
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * <p>Sets whether the banner rotation is active</p>
     *
     * @param enabled rotation flag
     */
    private void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    //-------------------------------Rotate Add--------------------------------------------

    /**
     * <p>Rotate Banner Ads</p>
     */
    public void showRotateAd() {
        try {
            // Does nothing until a banner has loaded. Each call refreshes rotationEnabled,
            // increments the rotate counter and asks AppUtils.canShowRotateAd whether this call
            // may rotate.
            if (bannerLayout != null && adLoaded) {
                setRotationEnabled(AppUtils.getBoolean(getHostActivity(), "rotate_data",false));
                AppUtils.incrementRotateCounter(getHostActivity());
                if (AppUtils.canShowRotateAd(getHostActivity())) {
                    Logger.log(logTag,"canShowRotateAd Now");
                    // rotateReady is set to false so the first run enters the hide phase. Pending
                    // runs are removed before posting, so two quick calls restart a single cycle
                    // instead of running two at once.
                    rotateReady = false;
                    handler.removeCallbacks(rotateRunnable);
                    handler.post(rotateRunnable);
                }
            }
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
    }

    //------------------------------Interstitial Ads------------------------------------------------
    /**
     * <p>Process Interstitial Ads</p>
     */
    public void processAd(){
        Logger.log(logTag,"processAd");
        // The counter is incremented on every call, even with ads disabled. An interstitial loads
        // only when ads are enabled and AppUtils.canShowAd agrees. directAd false selects the
        // show_progress setting and leaves the direct counter alone.
        AppUtils.incrementAdCounter(getHostActivity());
        if(AppUtils.isAdsEnabled(getHostActivity()) && AppUtils.canShowAd(getHostActivity())) {
            Logger.log(logTag,"canShowAd");
            loadInterstitialAd(false);
        }
    }

    /**
     * <p>Chooses between the counted and the direct interstitial ad</p>
     */
    public void processAdOnStart(){
        // With the defaults, direct_add false and direct_position 2, this runs processDirectAd.
        // direct_position 0 always takes the counted path. When direct_add is true and
        // direct_position is non-zero, nothing happens here, because in that mode
        // startActivityWithAd and showBackPressInterstitial show direct ads from preloads.
        if(AppUtils.isAdsEnabled(getHostActivity())) {
            if(!AppUtils.getBoolean(getHostActivity(),"direct_add", false)){
                if(AppUtils.getInt(getHostActivity(),"direct_position", 2) == 0)
                    processAd();
                else
                    processDirectAd();
            }
            else{
                if(AppUtils.getInt(getHostActivity(),"direct_position", 2) == 0)
                    processAd();
            }
        }
    }

    /**
     * <p>Process Direct interstitial Ad</p>
     * <p>Will show interstitial Ad after n number of clicks</p>
     *
     */
    private void processDirectAd() {
        Logger.log(logTag,"processDirectAd");
        // Uses a separate direct counter. The true flag makes a shown ad reset that counter and
        // selects the direct_add_progress setting for the dialog.
        AppUtils.incrementDirectAdCounter(getHostActivity());
        if (AppUtils.isAdsEnabled(getHostActivity()) && AppUtils.canShowDirectAd(getHostActivity())) {
            Logger.log(logTag,"canShowDirectAd");
            loadInterstitialAd(true);
        }
    }

    //-------------------------------Start Facebook And Google Interstitial Ads--------------------------------------------
    /**
     * <p>Main method to load Interstitial Ads</p>
     *
     * @param directAd whether this is a direct ad
     */
    private void loadInterstitialAd(boolean directAd){
        try{
            // With add_data 1 or 2 and both ids set, the networks alternate.
            // previous_load_add_data (default true) picks Facebook when true and Google when
            // false, and each network writes the flag after showing or failing. Trace for add_data
            // 1: the first call shows Facebook and stores false, and the next shows Google and
            // stores true.
            Logger.log(logTag,"loadInterstitialAd");
            Logger.log(logTag,"loadInterstitialAd:ADD_DATA:"+AppUtils.getInt(getHostActivity(), "add_data", 4));
            Logger.log(logTag,"loadInterstitialAd:PREVIOUS_LOAD_ADD_DATA:"+AppUtils.getBoolean(getHostActivity(), "previous_load_add_data", true));

            if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 1){
                if(AppUtils.getString(getHostActivity(),"google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0 && AppUtils.getString(getHostActivity(),"facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0){
                    if (AppUtils.getBoolean(getHostActivity(), "previous_load_add_data", true)) {
                        loadFacebookInterstitial(directAd);
                    }
                    else{
                        loadGoogleInterstitial(directAd);
                    }
                }
                else{
                    // With only one id set, add_data 1 prefers Google and 2 prefers Facebook. With
                    // neither id set, the StartApp exit ad runs.
                    if(AppUtils.getString(getHostActivity(),"google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0)
                        loadGoogleInterstitial(directAd);
                    else if(AppUtils.getString(getHostActivity(),"facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0)
                        loadFacebookInterstitial(directAd);
                    else
                        showExitAd();
                }
            }
            else if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 2){
                if(AppUtils.getString(getHostActivity(),"google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0 && AppUtils.getString(getHostActivity(),"facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0){
                    if (AppUtils.getBoolean(getHostActivity(), "previous_load_add_data", true)) {
                        loadFacebookInterstitial(directAd);
                    }
                    else{
                        loadGoogleInterstitial(directAd);
                    }
                }
                else{
                    if(AppUtils.getString(getHostActivity(),"facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0)
                        loadFacebookInterstitial(directAd);
                    else if(AppUtils.getString(getHostActivity(),"google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0)
                        loadGoogleInterstitial(directAd);
                    else
                        showExitAd();
                }
            }
            else if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 3){
                // add_data 3 is Facebook-only and 4 is Google-only. Any other value skips both
                // networks and goes to showExitAd.
                if(AppUtils.getString(getHostActivity(),"facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0)
                    loadFacebookInterstitial(directAd);
                else
                    showExitAd();
            }
            else if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 4){
                if(AppUtils.getString(getHostActivity(),"google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0)
                    loadGoogleInterstitial(directAd);
                else
                    showExitAd();
            }
            else
                showExitAd();

        }
        catch(Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * <p>Show or dismiss the dialog shown while loading interstitial Ads</p>
     *
     * @param show show progress
     * @param directAd direct Ad
     */
    private void showProgressDialog(boolean show, boolean directAd) {
        // The dialog is built once and reused until it is dismissed. Its cancelable flag comes
        // from set_cancelable (default true) when it is built. Whether it shows depends on
        // direct_add_progress for direct ads and on show_progress otherwise, both default true.
        try {
            if (show) {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(AppUtils.getDialogContext(getHostActivity()));
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.setTitle("");
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(AppUtils.getBoolean(getHostActivity(), "set_cancelable", true));
                    }
                    if (directAd) {
                        if (AppUtils.getBoolean(getHostActivity(), "direct_add_progress", true))
                            progressDialog.show();
                    } else {
                        if (AppUtils.getBoolean(getHostActivity(), "show_progress", true))
                            progressDialog.show();
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                // The field is cleared only when the dialog was showing, so the next show builds a
                // new dialog and reads set_cancelable again.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * Facebook interstitial for counted and direct ads. It is kept between calls, so an ad that
     * loaded earlier can be shown without a new request.
     */
    private InterstitialAd facebookInterstitialAd;
    /**
     * <p>Load FacebookInterstitialAd</p>
     *
     * @param directAd direct
     */
    private void loadFacebookInterstitial(final boolean directAd){
        // An ad that has already loaded is shown at once, with no progress dialog. False is stored
        // so the next alternating choice is Google, and for direct ads the direct counter is
        // reset.
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
            try{
                Logger.log(logTag, "loadFacebookInterstitialAd:interstitialAd already loaded");
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Interstitial Add Displayed");
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
            AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", false);
            if (directAd)
                AppUtils.resetDirectAdCounter(getHostActivity());
            facebookInterstitialAd.show();
        }
        else {
            Logger.log(logTag, "loadFacebookInterstitialAd:interstitialAd new loaded");
            // The dialog covers the wait for loadAd. onAdLoaded, onError, onInterstitialDismissed
            // and onAdClicked each dismiss it.
            showProgressDialog(true, directAd);
            facebookInterstitialAd = new InterstitialAd(this, AppUtils.getString(getHostActivity(),"facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID"));
            facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onLoggingImpression(Ad ad) {
                    Logger.log(logTag, "loadFacebookInterstitialAd:onLoggingImpression");
                }
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    Logger.log(logTag, "loadFacebookInterstitialAd:onInterstitialDisplayed");
                }
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    Logger.log(logTag, "loadFacebookInterstitialAd:onInterstitialDismissed");
                    showProgressDialog(false, directAd);
                    if (facebookInterstitialAd != null) {
                        facebookInterstitialAd.destroy();
                        facebookInterstitialAd = null;
                    }
                }
                @Override
                public void onError(Ad ad, AdError adError) {
                    try {
                        Logger.log(logTag, "loadFacebookInterstitialAd:onError" + adError.getErrorMessage());
                        showProgressDialog(false, directAd);
                        if (facebookInterstitialAd != null) {
                            facebookInterstitialAd.destroy();
                            facebookInterstitialAd = null;
                        }
                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Interstitial Failed To ReceiveAd");
                        Logger.log(logTag, "loadFacebookInterstitialAd:ADD_DATA:" + AppUtils.getInt(getHostActivity(), "add_data", 4));
                        Logger.log(logTag, "loadFacebookInterstitialAd:PREVIOUS_LOAD_ADD_DATA:" + AppUtils.getBoolean(getHostActivity(), "previous_load_add_data", true));

                        // False is stored so the next alternating choice is Google. Then add_data
                        // 1 or 4 tries Google if its id is set, and anything else shows the exit
                        // ad. Trace for add_data 2 with both ids: Facebook fails, false is stored,
                        // showExitAd runs now, and the next call starts with Google.
                        AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", false);

                        if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 1 || AppUtils.getInt(getHostActivity(),"add_data", 4) == 4){
                            if(AppUtils.getString(getHostActivity(),"google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0)
                                loadGoogleInterstitial(directAd);
                            else
                                showExitAd();
                        }
                        else
                            showExitAd();

                    }
                    catch(Exception ex){
                        Logger.logException(ex);
                    }
                }
                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        Logger.log(logTag, "loadFacebookInterstitialAd:onAdLoaded");
                        showProgressDialog(false, directAd);
                        // The ad is shown directly from the load callback. The null check matters
                        // because the dismiss, click and error callbacks may have cleared the
                        // field.
                        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
                            try{
                                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Interstitial Add Displayed");
                            }
                            catch(Exception ex){
                                Logger.logException(ex);
                            }
                            Logger.log(logTag, "interstitialAd loaded");
                            AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", false);
                            if (directAd)
                                AppUtils.resetDirectAdCounter(getHostActivity());
                            facebookInterstitialAd.show();
                        }
                    }
                    catch(Exception ex){
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    try{
                        Logger.log(logTag, "loadFacebookInterstitialAd:onAdClicked");
                        // A click destroys and clears the ad at once. The later dismiss callback
                        // then finds null and skips its own destroy.
                        showProgressDialog(false, directAd);
                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Interstitial Add Clicked");
                        if(facebookInterstitialAd != null) {
                            facebookInterstitialAd.destroy();
                            facebookInterstitialAd = null;
                        }
                    }
                    catch(Exception ex){
                        Logger.logException(ex);
                    }
                }

            });
            facebookInterstitialAd.loadAd();
        }

    }

    /**
     * Google counterpart of facebookInterstitialAd, kept between calls in the same way.
     */
    private com.google.android.gms.ads.InterstitialAd googleInterstitialAd;
    /**
     * <p>Load GoogleInterstitialAd</p>
     *
     * @param directAd direct
     */
    private void loadGoogleInterstitial(final boolean directAd){
        Logger.log(logTag, "loadGoogleInterstitialAd");
        // Same path as the Facebook one, but true is stored after showing, so the next alternating
        // choice returns to Facebook.
        if (googleInterstitialAd != null && googleInterstitialAd.isLoaded()) {
            Logger.log(logTag, "loadGoogleInterstitialAd:Ad Already Loaded");
            try{
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Interstitial Add Displayed");
            }
            catch(Exception ex){
                Logger.logException(ex);
            }
            AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", true);
            if (directAd)
                AppUtils.resetDirectAdCounter(getHostActivity());
            googleInterstitialAd.show();
        }
        else{
            Logger.log(logTag, "loadGoogleInterstitialAd:Start Ad Loading");
            showProgressDialog(true, directAd);
            // Every call that finds no loaded ad builds a new InterstitialAd, dropping any earlier
            // one still in the field.
            googleInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            googleInterstitialAd.setAdUnitId(AppUtils.getString(getHostActivity(),"google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID"));
            googleInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice(AdConfig.TEST_DEVICE_ID_1).addTestDevice(AdConfig.TEST_DEVICE_ID_2).build());
            googleInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    try {
                        Logger.log(logTag, "loadGoogleInterstitialAd:onAdLoaded");
                        showProgressDialog(false, directAd);
                        // The ad is shown straight from onAdLoaded, after the dialog is dismissed.
                        // Like the Facebook path, this resets the direct counter only for direct
                        // ads.
                        if (googleInterstitialAd.isLoaded()) {
                            try{
                                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Interstitial Add Displayed");
                            }
                            catch(Exception ex){
                                Logger.logException(ex);
                            }
                            AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", true);
                            if (directAd)
                                AppUtils.resetDirectAdCounter(getHostActivity());
                            Logger.log(logTag, "loadGoogleInterstitialAd:onAdLoaded show");
                            googleInterstitialAd.show();
                        }
                    }
                    catch(Exception ex){
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    try {
                        Logger.log(logTag, "loadGoogleInterstitialAd:onAdOpened");
                        // The Google SDK calls onAdOpened when the interstitial covers the screen.
                        // The dialog is dismissed here as well, and the event is recorded under
                        // the click label.
                        showProgressDialog(false, directAd);
                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Interstitial Add Clicked");
                    }
                    catch(Exception ex){
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdClicked");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdClosed");
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdImpression");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdLeftApplication");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    try {
                        Logger.log(logTag, "loadGoogleInterstitialAd:onAdFailedToLoad >>" + errorCode);
                        showProgressDialog(false, directAd);
                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Interstitial Failed To ReceiveAd");
                        Logger.log(logTag, "loadGoogleInterstitialAd:ADD_DATA:" + AppUtils.getInt(getHostActivity(), "add_data", 4));
                        Logger.log(logTag, "loadGoogleInterstitialAd:PREVIOUS_LOAD_ADD_DATA:" + AppUtils.getBoolean(getHostActivity(), "previous_load_add_data", true));

                        // True is stored so the next alternating choice is Facebook. Facebook is
                        // tried only for add_data 2 or 3, and otherwise the exit ad runs. Trace
                        // for add_data 1 starting on Facebook: Facebook fails and goes to Google,
                        // Google fails, and since 1 is not 2 or 3, showExitAd ends the chain.
                        AppUtils.putBoolean(getHostActivity(), "previous_load_add_data", true);
                        if(AppUtils.getInt(getHostActivity(),"add_data", 4) == 2 || AppUtils.getInt(getHostActivity(),"add_data", 4) == 3){
                            if(AppUtils.getString(getHostActivity(),"facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0)
                                loadFacebookInterstitial(directAd);
                            else
                                showExitAd();
                        }
                        else
                            showExitAd();
                    }
                    catch(Exception ex){
                        Logger.logException(ex);
                    }
                }
            });
        }
    }

    //----------------------Let's Activate Ads Here----------------------------------------
    /**
     * <p>Public method for checking admob and facebook start interstitial ad</p>
     *
     * @param activity activity for intent switch callback
     * @param intent next activity intent
     * @param requestCode requestCode
     *
     */
    public void startActivityWithAd(Activity activity, Intent intent, int requestCode){
        try {
            if(AppUtils.isAdsEnabled(getHostActivity())){
                // With direct_add false, an intent is started immediately. A null intent means the
                // caller wants only an ad, which goes through processAdOnStart.
                if(!AppUtils.getBoolean(getHostActivity(),"direct_add", false)){
                    if(intent != null) {
                        activity.startActivityForResult(intent, requestCode);
                    }
                    else{
                        processAdOnStart();
                    }
                }
                else{
                    // In direct mode, each call with a non-zero direct_position increments the
                    // direct counter, and canShowDirectAd decides whether this navigation shows an
                    // ad first.
                    if(AppUtils.getInt(getHostActivity(),"direct_position", 2) != 0){
                        Logger.log(logTag,"processDirectAd: increment counter");
                        AppUtils.incrementDirectAdCounter(getHostActivity());
                        if(AppUtils.canShowDirectAd(getHostActivity())){
                            if(intent != null) {
                                // A preloaded Google ad is preferred over a preloaded Facebook
                                // one. In either case the direct counter is reset, and the intent
                                // starts only when the ad closes.
                                if (googlePreLoadAd != null && googlePreLoadAd.isLoaded()) {
                                    Logger.log(logTag,"processDirectAd : interstitialGooglePreLoadAd Already Loaded");
                                    try{
                                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Direct Ad Admob", "Interstitial Add Loaded Displayed");
                                    }
                                    catch(Exception ex){
                                        Logger.logException(ex);
                                    }
                                    AppUtils.resetDirectAdCounter(getHostActivity());
                                    googlePreLoadAd.show();
                                    // This listener replaces the one set in
                                    // loadGooglePreLoadInterstitial, so that listener's callbacks
                                    // no longer run for this ad. On close it starts the next
                                    // preload and then the pending intent.
                                    googlePreLoadAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                                        @Override
                                        public void onAdLeftApplication() {
                                            super.onAdLeftApplication();
                                            Logger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdLeftApplication");
                                        }

                                        @Override
                                        public void onAdImpression() {
                                            super.onAdImpression();
                                            Logger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdImpression");
                                        }

                                        @Override
                                        public void onAdClicked() {
                                            super.onAdClicked();
                                            Logger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdClicked");
                                        }

                                        @Override
                                        public void onAdFailedToLoad(int i) {
                                            super.onAdFailedToLoad(i);
                                            Logger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdFailedToLoad" + i);
                                        }

                                        @Override
                                        public void onAdLoaded() {
                                            super.onAdLoaded();
                                            Logger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdLoaded");
                                        }

                                        @Override
                                        public void onAdOpened() {
                                            super.onAdOpened();
                                            Logger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdOpened");
                                        }

                                        @Override
                                        public void onAdClosed() {
                                            super.onAdClosed();
                                            Logger.log(logTag, "processDirectAd : interstitialGooglePreLoadAd onAdClosed");
                                            preLoadInterstitialAd();
                                            activity.startActivityForResult(intent, requestCode);
                                        }
                                    });
                                }
                                else if (facebookPreLoadAd != null && facebookPreLoadAd.isAdLoaded()) {
                                    Logger.log(logTag,"processDirectAd : interstitialFacebookPreLoadAd Already Loaded");
                                    try{
                                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Loaded Displayed");
                                    }
                                    catch(Exception ex){
                                        Logger.logException(ex);
                                    }
                                    AppUtils.resetDirectAdCounter(getHostActivity());
                                    facebookPreLoadAd.show();
                                    // Replaces the listener set in
                                    // loadFacebookPreLoadInterstitial. Dismissal starts the next
                                    // preload and then the pending intent, while the other
                                    // callbacks here only log.
                                    facebookPreLoadAd.setAdListener(new InterstitialAdListener() {
                                        @Override
                                        public void onLoggingImpression(Ad ad) {
                                            Logger.log(logTag, "processDirectAd : interstitialFacebookPreLoadAd onLoggingImpression");
                                        }

                                        @Override
                                        public void onError(Ad ad, AdError adError) {
                                            Logger.log(logTag, "processDirectAd : interstitialFacebookPreLoadAd onError" + adError.getErrorMessage());
                                        }

                                        @Override
                                        public void onAdLoaded(Ad ad) {
                                            Logger.log(logTag,"processDirectAd : interstitialFacebookPreLoadAd onAdLoaded");
                                        }

                                        @Override
                                        public void onAdClicked(Ad ad) {
                                            Logger.log(logTag,"processDirectAd : interstitialFacebookPreLoadAd onAdClicked");
                                        }

                                        @Override
                                        public void onInterstitialDisplayed(Ad ad) {
                                            Logger.log(logTag,"processDirectAd : interstitialFacebookPreLoadAd onInterstitialDisplayed");
                                        }

                                        @Override
                                        public void onInterstitialDismissed(Ad ad) {
                                            Logger.log(logTag,"processDirectAd : interstitialFacebookPreLoadAd onInterstitialDismissed");
                                            preLoadInterstitialAd();
                                            activity.startActivityForResult(intent, requestCode);
                                        }
                                    });
                                }
                                else {
                                    // No preloaded ad is ready. The counter is incremented once
                                    // more, a preload starts for next time, and the intent starts
                                    // without an ad.
                                    Logger.log(logTag,"processDirectAd: increment counter canshow ad but ad not loaded");
                                    AppUtils.incrementDirectAdCounter(getHostActivity());
                                    preLoadInterstitialAd();
                                    activity.startActivityForResult(intent, requestCode);
                                }
                            }
                            else {
                                Logger.log(logTag, "canShowDirectAd");
                                // With no intent, the direct interstitial is loaded on demand
                                // through loadInterstitialAd and its network chain, showing the
                                // progress dialog.
                                loadInterstitialAd(true);
                            }
                        }
                        else{
                            // When canShowDirectAd refuses, navigation goes ahead with no ad.
                            if(intent != null)
                                activity.startActivityForResult(intent, requestCode);
                        }
                    }
                    else{
                        // direct_position 0 in direct mode behaves like the counted mode: the
                        // intent starts, or processAd runs for ad-only calls.
                        if(intent != null)
                            activity.startActivityForResult(intent, requestCode);
                        else
                            processAd();
                    }
                }
            }
            else{
                // With ads disabled, only the navigation happens, and a null intent does nothing.
                if(intent != null)
                    activity.startActivityForResult(intent, requestCode);
            }
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * <p>Preload Interstitial add if direct set to respective values</p>
     */
    public void preLoadInterstitialIfDirect(){
        // Preloads only in the mode whose ads come from preloads: direct_add true, direct_position
        // non-zero and ads enabled.
        if(AppUtils.getBoolean(getHostActivity(),"direct_add", false) && AppUtils.getInt(getHostActivity(),"direct_position", 2) != 0 && AppUtils.isAdsEnabled(getHostActivity())){
            preLoadInterstitialAd();
        }
    }

    /**
     * <p>Load Preload Ads for the Direct Load</p>
     *
     */
    private void preLoadInterstitialAd(){
        try {
            Logger.log(logTag, "preLoadInterstitialAd");
            // add_data 2 or 3 preloads Facebook, and 1 or 4 preloads Google. A request starts when
            // the field is empty or holds an ad that has not loaded. For Google, a request that is
            // still loading also counts as busy. An ad that has already loaded is kept, so
            // repeated calls do not discard it.
            if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 3) {
                if (AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    if (facebookPreLoadAd != null && !facebookPreLoadAd.isAdLoaded())
                        loadFacebookPreLoadInterstitial();
                    else if(facebookPreLoadAd == null)
                        loadFacebookPreLoadInterstitial();
                }
            } else if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 1 || AppUtils.getInt(getHostActivity(), "add_data", 4) == 4) {
                if (AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    if (googlePreLoadAd != null && (!googlePreLoadAd.isLoaded() && !googlePreLoadAd.isLoading()))
                        loadGooglePreLoadInterstitial();
                    else if(googlePreLoadAd == null)
                        loadGooglePreLoadInterstitial();
                }
            }
        }
        catch(Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * <p>Show a preloaded direct interstitial ad on back press</p>
     *
     */
    public void showBackPressInterstitial() {
        // Shows a preloaded ad, Google first, with whatever listener it currently has. It does not
        // reset the direct counter or start a new preload, and it does nothing when neither ad has
        // loaded.
        if (AppUtils.getBoolean(getHostActivity(), "direct_add", false) && AppUtils.getInt(getHostActivity(), "direct_position", 2) != 0 && AppUtils.isAdsEnabled(getHostActivity())) {
            if (googlePreLoadAd != null && googlePreLoadAd.isLoaded()) {
                Logger.log(logTag,"checkForBackPressPreInterstitialAd: interstitialGooglePreLoadAd Already Loaded");
                try{
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Interstitial Add Loaded Displayed");
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
                googlePreLoadAd.show();
            } else if (facebookPreLoadAd != null && facebookPreLoadAd.isAdLoaded()) {
                Logger.log(logTag,"checkForBackPressPreInterstitialAd: interstitialFacebookPreLoadAd Already Loaded");
                try{
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Facebook", "Interstitial Add Loaded Displayed");
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
                facebookPreLoadAd.show();
            }
        }
    }

    //----------------------Pre Load Interstitial---------------------------------
    private InterstitialAd facebookPreLoadAd;
    /**
     * Every call replaces facebookPreLoadAd with a new request. Unlike loadFacebookInterstitial,
     * nothing is shown on load: the ad waits in the field for startActivityWithAd or
     * showBackPressInterstitial.
     */
    private void loadFacebookPreLoadInterstitial(){
        Logger.log(logTag,"interstitialFacebookPreLoadAd new load");
        facebookPreLoadAd = new InterstitialAd(this, AppUtils.getString(getHostActivity(),"facebook_interstitial_id", ""));
        facebookPreLoadAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.log(logTag, "interstitialFacebookPreLoadAd:onLoggingImpression");
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Logger.log(logTag, "interstitialFacebookPreLoadAd:onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Destroying and clearing the ad on dismissal lets preLoadInterstitialAd request a
                // new one.
                Logger.log(logTag, "interstitialFacebookPreLoadAd:onInterstitialDismissed");
                if (facebookPreLoadAd != null) {
                    facebookPreLoadAd.destroy();
                    facebookPreLoadAd = null;
                }
                try{
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Closed");
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    Logger.log(logTag, "interstitialFacebookPreLoadAd:onError" + adError.getErrorMessage());
                    if (facebookPreLoadAd != null) {
                        facebookPreLoadAd.destroy();
                        facebookPreLoadAd = null;
                    }
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Direct Ad Facebook", "Interstitial Failed To ReceiveAd");
                    // For add_data 2 or 3, a Google preload starts next unless one is already
                    // loaded or loading. The Google preload failure only turns back to Facebook
                    // for add_data 1 or 4, so the two never alternate repeatedly.
                    if ((AppUtils.getInt(getHostActivity(), "add_data", 4) == 2) || (AppUtils.getInt(getHostActivity(), "add_data", 4) == 3)) {
                        if (AppUtils.getString(getHostActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                            if (googlePreLoadAd != null && (!googlePreLoadAd.isLoaded() && !googlePreLoadAd.isLoading()))
                                loadGooglePreLoadInterstitial();
                            else if(googlePreLoadAd == null)
                                loadGooglePreLoadInterstitial();
                        }
                    }
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }

            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    Logger.log(logTag, "interstitialFacebookPreLoadAd:new onAdLoaded");
                    // Loading only records analytics here. The ad stays in facebookPreLoadAd until
                    // a caller shows it.
                    if (facebookPreLoadAd != null && facebookPreLoadAd.isAdLoaded()) {
                        try{
                            AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Displayed");
                        }
                        catch(Exception ex){
                            Logger.logException(ex);
                        }
                    }
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                try{
                    Logger.log(logTag, "interstitialFacebookPreLoadAd:onAdClicked");
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Direct Ad Facebook", "Interstitial Add Clicked");
                    // A click destroys and clears the preloaded ad, so the next
                    // preLoadInterstitialAd call requests a new one.
                    if(facebookPreLoadAd != null) {
                        facebookPreLoadAd.destroy();
                        facebookPreLoadAd = null;
                    }
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }
        });
        facebookPreLoadAd.loadAd();
    }

    private com.google.android.gms.ads.InterstitialAd googlePreLoadAd;
    /**
     * Every call replaces googlePreLoadAd with a new request. preLoadInterstitialAd avoids calling
     * it while the old ad is loaded or still loading.
     */
    private void loadGooglePreLoadInterstitial(){
        Logger.log(logTag, "interstitialGooglePreLoadAd New Load");
        googlePreLoadAd = new com.google.android.gms.ads.InterstitialAd(this);
        googlePreLoadAd.setAdUnitId(AppUtils.getString(getHostActivity(), "google_interstitial_id", ""));
        googlePreLoadAd.loadAd(new AdRequest.Builder().addTestDevice(AdConfig.TEST_DEVICE_ID_1).addTestDevice(AdConfig.TEST_DEVICE_ID_2).build());
        googlePreLoadAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    Logger.log(logTag, "interstitialGooglePreLoadAd: New onAdLoaded");
                    if (googlePreLoadAd.isLoaded()) {
                        try{
                            AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Direct Ad Admob", "Interstitial Add Displayed");
                        }
                        catch(Exception ex){
                            Logger.logException(ex);
                        }
                    }
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                try {
                    Logger.log(logTag, "interstitialGooglePreLoadAd: onAdOpened");
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Direct Ad Admob", "Interstitial Add Clicked");
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                try {
                    Logger.log(logTag, "interstitialGooglePreLoadAd: onAdFailedToLoad" + i);
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Direct Ad Admob", "Interstitial Failed To ReceiveAd");
                    // For add_data 1 or 4 with a Facebook id, a Facebook preload starts next,
                    // unless the current Facebook preload has already loaded.
                    if ((AppUtils.getInt(getHostActivity(), "add_data", 4) == 1) || (AppUtils.getInt(getHostActivity(), "add_data", 4) == 4)) {
                        if (AppUtils.getString(getHostActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                            if (facebookPreLoadAd != null && !facebookPreLoadAd.isAdLoaded())
                                loadFacebookPreLoadInterstitial();
                            else if(facebookPreLoadAd == null)
                                loadFacebookPreLoadInterstitial();
                        }
                    }
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.log(logTag, "interstitialGooglePreLoadAd: onAdOpened");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Logger.log(logTag, "interstitialGooglePreLoadAd: onAdImpression");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Logger.log(logTag, "interstitialGooglePreLoadAd: onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger.log(logTag, "interstitialGooglePreLoadAd: onAdClosed");
            }
        });
    }

    /**
     * <p>Show Exit Ad after final interstitial ad failed!</p>
     * <p>StartApp Fullscreen or Video Ads</p>
     *
     */
    private void showExitAd() {
        // Reads the date of the last received rewarded video, stored by loadStartAppRewardedAd
        // with an AdConfig default, and today's date, both as dd-MM-yyyy. Both are converted to
        // yyyy-MM-dd before AppUtils.getDayDifference compares them.
        String lastUpdateDate = AppUtils.getString(getApplicationContext(), "last_user_update_data", AdConfig.DEFAULT_LAST_UPDATE_DATE);
        String current_date = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");

        int dayDifferent = AppUtils.getDayDifference(AppUtils.convertDateFormat(lastUpdateDate, "dd-MM-yyyy", "yyyy-MM-dd"),AppUtils.convertDateFormat(current_date,"dd-MM-yyyy","yyyy-MM-dd"));
        Logger.log(logTag,"last_update:"+lastUpdateDate);
        Logger.log(logTag,"current_update:"+current_date);
        Logger.log(logTag,"day_different:"+dayDifferent);

        // For add_data 1 to 4 the day difference is not used. The full-screen StartApp ad runs
        // when AdConfig.isStartAppPreferred is true, and startAppAd.onBackPressed runs otherwise.
        if((AppUtils.getInt(getHostActivity(),"add_data", 4) == 3 || AppUtils.getInt(getHostActivity(),"add_data", 4) == 4 || AppUtils.getInt(getHostActivity(),"add_data", 4) == 2 || AppUtils.getInt(getHostActivity(),"add_data", 4) == 1)){
            if (AdConfig.isStartAppPreferred(getHostActivity())) {
                loadStartAppFullScreenAd();
            }
            else{
                if (startAppAd != null)
                    startAppAd.onBackPressed();
            }
        }
        else{
            // Only for other add_data values: one or more days since the last rewarded video gives
            // onBackPressed when StartApp is preferred, and a rewarded video when it is not. Less
            // than a day gives the full-screen ad when preferred, and onBackPressed otherwise.
            if (dayDifferent >= 1) {
                if (AdConfig.isStartAppPreferred(getHostActivity())) {
                    if (startAppAd != null)
                        startAppAd.onBackPressed();
                } else {
                    loadStartAppRewardedAd();
                }
            } else {
                if (AdConfig.isStartAppPreferred(getHostActivity())) {
                    loadStartAppFullScreenAd();
                } else {
                    if (startAppAd != null)
                        startAppAd.onBackPressed();
                }
            }
        }

    }

    /**
     * <p>Load Fullscreen StartAppAd</p>
     *
     */
    private void loadStartAppFullScreenAd(){
        // Loads on the shared startAppAd in AUTOMATIC mode and shows it from onReceiveAd only if
        // isReady. A failure is only logged and tracked, so this is the last step of the
        // interstitial chain.
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                if (startAppAd.isReady()) {
                    try {
                        startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {
                                Logger.log(logTag,"loadStartAppFullScreenAd: adHidden");
                            }

                            @Override
                            public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                                Logger.log(logTag,"loadStartAppFullScreenAd: adDisplayed");
                                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Start App", "Interstitial Add Displayed");
                            }

                            @Override
                            public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    Logger.log(logTag, "loadStartAppFullScreenAd: adClicked");
                                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Start App", "Interstitial Add Clicked");
                                }
                                catch(Exception ex){
                                    Logger.logException(ex);
                                }
                            }

                            @Override
                            public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    Logger.log(logTag, "loadStartAppFullScreenAd: adNotDisplayed");
                                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Start App", "Interstitial Failed To ReceiveAd");
                                }
                                catch(Exception ex){
                                    Logger.logException(ex);
                                }
                            }
                        });
                    }
                    catch(Exception ex){
                        Logger.logException(ex);
                    }
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    Logger.log(logTag, "loadStartAppFullScreenAd: onFailedToReceiveAd");
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Start App", "Interstitial Failed To ReceiveAd");
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }
        });
    }

    /**
     * <p>Load StartApp Rewarded Video Ad</p>
     *
     */
    private void loadStartAppRewardedAd(){
        // A new StartAppAd is built for each rewarded request, separate from the shared startAppAd
        // that the lifecycle methods and the full-screen ad use.
        final StartAppAd rewardedAd = new StartAppAd(this);
        rewardedAd.setVideoListener(new VideoListener() {
            @Override
            public void onVideoCompleted() {
                try {
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Start App", "Rewarded Add Clicked");
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }
        });
        rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Start App", "Rewarded Add Displayed");
                    // Today's date is stored when the video is received, before showAd is called.
                    // showExitAd therefore counts days from the last received rewarded video.
                    String todays_date = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
                    AppUtils.putString(getApplicationContext(), "last_user_update_data", todays_date);
                    rewardedAd.showAd();
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }
            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Admob", "Rewarded Failed To ReceiveAd");
                    // When no rewarded video arrives, the full-screen StartApp ad is tried
                    // instead.
                    loadStartAppFullScreenAd();
                }
                catch(Exception ex){
                    Logger.logException(ex);
                }
            }
        });
    }

    /**
     * <p>Request StoragePermission Runtime Permissions</p>
     *
     * @param requestCode a unique code
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestStoragePermission(int requestCode) {
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after the user has asked not to be asked again. The firstTimePermission flag (default
        // true) tells these two cases apart.
        boolean isFirstTime = AppUtils.getBoolean(getHostActivity(), "firstTimePermission", true);
        // When a rationale is due, only the permission that needs it is requested again, write
        // before read.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getHostActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(getHostActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getHostActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
        else if(isFirstTime) {
            // The flag is cleared before the first request for both permissions. Every later call
            // without a rationale shows the DialogHelper permission dialog instead of requesting
            // again.
            AppUtils.putBoolean(getHostActivity(), "firstTimePermission", false);
            ActivityCompat.requestPermissions(getHostActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
        else {
            dialogHelper.showPermissionDialog(getHostActivity());
        }
    }

    /**
     * <p>Checker method for has all WriteExternal Permissions granted</p>
     *
     * @return boolean
     */
    public boolean hasStoragePermissions(){
        // Below Android 6.0 (API 23), permissions are granted at install time, so the result is
        // true. From API 23 on, both write and read must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
            result = ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
            return true;
        }
        return true;
    }

}
