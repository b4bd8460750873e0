/*
 * Application object that runs app setup on start, stores a user-agent string built from the
 * system HTTP agent plus this package's version code and name, and configures the shared image
 * loader. It also holds an in-memory list of ImageData and a total count that screens can share.
 * When a list with more than one entry is stored, one random item is saved as JSON for
 * notification use. Media-scanner helpers make saved files visible to the gallery. The analytics
 * helpers only log once initAnalytics has set the FirebaseAnalytics instance; before that, events
 * are silently dropped.
 */
package com.valratro.fivexdesigns;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.android.objects.ImageData;
import com.valratro.fivexdesigns.setup.AppSetup;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

public class MyApplication extends Application {

    /**
     * Log tag: the runtime simple class name.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Replaced wholesale by storeImages; getImages hands out this same list, so changes made by
     * callers change the shared state.
     */
    private ArrayList<ImageData> images = new ArrayList<>();

    /**
     * Kept apart from the images list: storeImages never touches it, only setTotalCount does.
     */
    private int totalCount = 0;

    /**
     * Null until initAnalytics succeeds; logGaEvent and logViewItem check it and skip logging
     * while it is null.
     */
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both setup calls run before the AppUtils.putString below and before the image loader is
        // configured.
        AppSetup.init(getApplicationContext());
        AppUtils.setup(true, getApplicationContext());
        try {
            // Version code 12 with name "1.2" gives "(12;1.2)". The package info is looked up
            // twice, once for each field.
            String versionInfo = "(" + this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionCode + ";" + this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName + ")";
            // The version part is appended to the http.agent system property; if that property is
            // null, string concatenation yields "null(12;1.2)".
            String userAgent = System.getProperty("http.agent") + versionInfo;
            AppUtils.putString(getApplicationContext(), "USER_AGENT", userAgent);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup leaves USER_AGENT unstored, but the image loader is still
            // initialised below.
            Logger.error(e);
        }

        initImageLoader();
    }

    public void initImageLoader() {
        try {
            // Asks for a cache directory with external storage preferred; a null result makes the
            // log call below throw, which is caught at the end of the method.
            File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext(), true);
            Logger.debug(tag, "cacheDir:" + cacheDir.getAbsolutePath());

            // Images are cached both in memory and on disk, rotated from EXIF data, decoded as
            // full ARGB_8888 and scaled exactly to the target view size.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            //Set up ImageLoader configuration
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new WeakMemoryCache())
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();

            // The config uses three loader threads, one cached size per image in memory, a
            // weak-reference memory cache and an unbounded disk cache in cacheDir. Any exception
            // here is only logged and leaves the singleton uninitialised.
            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Scans one file into the media store. When the scan returns a content uri, it also broadcasts
     * that uri to the system: a scan-file intent on KitKat and later, a media-mounted intent
     * before that. Every failure, including a null file, is caught and logged.
     */
    public void refreshGallery(final File file) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Logger.debug(tag, "Gallery Refreshed Successfully");
                    try {
                        if (path != null) {
                            Logger.debug(tag, "Gallery Refreshed path:" + path);
                        }
                        if (uri != null) {
                            Logger.debug(tag, "Gallery Refreshed uri:" + uri);
                            try {
                                // The API level picks which broadcast is sent; each branch catches
                                // its own exception, so a failed broadcast never reaches the outer
                                // handlers.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    try {
                                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        mediaScanIntent.setData(uri);
                                        getApplicationContext().sendBroadcast(mediaScanIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Like refreshGallery but with no follow-up broadcast: the completion callback only logs the
     * path and uri it receives.
     */
    public void scanMediaFile(final File file) {
        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Logger.debug(tag, "Gallery Refreshed Successfully");
                    try {
                        if (uri != null) {
                            Logger.debug(tag, "Gallery Refreshed uri:" + uri);
                        }
                        if (path != null) {
                            Logger.debug(tag, "Gallery Refreshed path:" + path);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    //Store the images
    public void storeImages(ArrayList<ImageData> images) {
        this.images.clear();
        this.images.addAll(images);
        try {
            // Notification data is written only for lists with at least two entries; with zero or
            // one image, any earlier APP_NOTIFY_DATA value stays as it was.
            if (images.size() > 1) {
                // The index is drawn by AppUtils.randomInt between 0 and size - 1, so a list of 5
                // images asks for a value from 0 to 4.
                ImageData data = images.get(AppUtils.randomInt(0, images.size() - 1));
                com.google.gson.Gson gson = new com.google.gson.Gson();
                String category = gson.toJson(data);
                Logger.debug(tag, "Category::" + category);
                // The chosen item is serialised with Gson and stored under APP_NOTIFY_DATA; a
                // failure here does not undo the list replacement above.
                AppUtils.putString(getApplicationContext(), "APP_NOTIFY_DATA", "" + category);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    //Return the images
    public ArrayList<ImageData> getImages() {
        return this.images;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void initAnalytics() {
        //Firebase Analytics
        try {
            // Session settings are in milliseconds: a minimum session of 10,000 ms and a timeout
            // of 1000 × 60 × 30 = 1,800,000 ms. Collection is enabled explicitly.
            this.analytics = FirebaseAnalytics.getInstance(this);

            analytics.setAnalyticsCollectionEnabled(true);
            analytics.setMinimumSessionDuration(1000 * 10); // 10 Seconds
            analytics.setSessionTimeoutDuration(1000L * 60L * 30L); // 30 minutes

            // Events are tied to the user id that AppUtils holds for this device.
            analytics.setUserId(AppUtils.getUserId(getApplicationContext()));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Reports whether the Google Play services package exists on the device. A
     * NameNotFoundException means it is absent and gives false.
     */
    private boolean isPlayServicesInstalled() {
        PackageManager manager = getPackageManager();
        boolean app_installed;
        try {
            manager.getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        Logger.debug("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    public void logGaEvent(final String screenName, final String type, final String value) {
        try {
            // Five ad-network labels, matched case-insensitively, get a different field layout.
            // logGaEvent("Home", "Admob", "Banner") logs category "Banner", action "Admob:Google
            // Play Service Available" (or "Not Available"), label manufacturer:model plus the
            // stored screen_information, and value "Home". A null type throws and is caught at the
            // end.
            if (type.equalsIgnoreCase("Direct Ad Admob") || type.equalsIgnoreCase("Direct Ad Facebook") || type.equalsIgnoreCase("Admob") || type.equalsIgnoreCase("Facebook") || type.equalsIgnoreCase("Start App")) {

                // This fallback, with ": " as separator, is kept only if reading the stored screen
                // information throws; the normal value has no space after the colon.
                String deviceMake = Build.MANUFACTURER + ": " + Build.MODEL;
                try {
                    deviceMake = Build.MANUFACTURER + ":" + Build.MODEL + AppUtils.getString(getApplicationContext(), "screen_information", "");
                } catch (Exception e) {
                    Logger.error(e);
                }

                String playServices = isPlayServicesInstalled() ? "Google Play Service Available" : "Google Play Service Not Available";

                Bundle params = new Bundle();
                params.putString("category", value);
                params.putString("action", type + ":" + playServices);
                params.putString("label", deviceMake);
                params.putString("value", screenName);

                if (analytics != null) {
                    analytics.logEvent("ga_event", params);
                }

            } else {
                // Events that are not from an ad network map directly: screenName to category,
                // type to action and value to label, with no value field.
                Bundle params = new Bundle();
                params.putString("category", screenName);
                params.putString("action", type);
                params.putString("label", value);

                if (analytics != null) {
                    analytics.logEvent("ga_event", params);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Logs the standard Firebase VIEW_ITEM event, with the screen name as the item name; it is
     * skipped while analytics is null.
     */
    public void logViewItem(String screenName) {
        try {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);

            if (analytics != null) {
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
