/*
 * Static helpers for store pages, publisher search, sharing and a couple of screen measurements.
 * Store pages and search go through openMarket, which tries a market-scheme intent first and falls
 * back to the web store address when no app can handle it. openMarket, openApp and shareApp start
 * every external screen with the request code EXTERNAL_PAGE, so the calling activity sees the
 * return in onActivityResult. openApp launches an installed package or opens its store page.
 * shareApp sends plain text through a chooser, and that text ends with the app's web store
 * address.
 */
package com.valratro.fivexdesigns.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.fivex.tattoo.banane.wala.apps.R;

public class AdConfig {

    public static final String TEST_DEVICE_ID_1 = "B3EEABB8EE11C2BE770B684D95219ECB";
    public static final String TEST_DEVICE_ID_2 = "2A16D58334D07CA609059141C6A59D2F";

    public static final String PUBLISHER_NAME = "FiveX Designs";

    public static final String DEFAULT_LAST_UPDATE_DATE = "01-01-2016";

    /**
     * Market addresses open a store app; openMarket uses the matching web forms only as the
     * fallback.
     */
    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";
    private static final String MARKET_SEARCH = "market://search?q=pub:";
    private static final String WEB_SEARCH = "https://play.google.com/store/search?q=pub:";

    // Request code the screens answer with processAd() when the user comes back
    public static final int EXTERNAL_PAGE = 108;

    /**
     * StartApp serves the full screen ads on devices without Google Play services.
     */
    public static boolean isStartAppPreferred(Context context) {
        return !AppUtils.isPackageInstalled(context, "com.google.android.gms");
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getImageSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Reads heightPixels from the same display metrics that getScreenWidth reads the width
        // from.
        return metrics.heightPixels;
    }

    public static String getShareText(Context context, String text) {
        // Example: text "Hi" gives "Hi", a space, then the web details address with this app's
        // package name appended.
        return text + " " + WEB_DETAILS + context.getPackageName();
    }

    private static void openMarket(Activity activity, String marketUrl, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        // resolveActivity returns null when nothing on the device handles the market scheme, for
        // example when no store app is installed; the web address then goes to a browser.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
        activity.startActivityForResult(intent, EXTERNAL_PAGE);
    }

    public static void openStorePage(Activity activity, String packageName) {
        openMarket(activity, MARKET_DETAILS + packageName, WEB_DETAILS + packageName);
    }

    public static void rateApp(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    public static void showMoreApps(Activity activity) {
        // The publisher name is URI-encoded, so its space becomes %20 in both search queries.
        String publisher = Uri.encode(PUBLISHER_NAME);
        openMarket(activity, MARKET_SEARCH + publisher, WEB_SEARCH + publisher);
    }

    public static void openApp(Activity activity, String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity; the store page is opened instead.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openStorePage(activity, packageName);
        } else {
            activity.startActivityForResult(intent, EXTERNAL_PAGE);
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(activity, activity.getString(R.string.default_share_text)));
        activity.startActivityForResult(Intent.createChooser(intent, "Share app by..."), EXTERNAL_PAGE);
    }
}
