/*
 * Static helpers shared by the app's screens, mostly thin wrappers over the default
 * SharedPreferences and the app's external pictures folder. setup() must run first, because
 * createImageFile, getSavedImages and getColorString read the stored application context instead
 * of taking one. Ad pacing keeps counters in preferences: a screen increments a counter, then asks
 * the matching canShow method, which compares that counter with a position also read from
 * preferences. Saved pictures are found by file name in the folder from getStorageDir. Gallery
 * updates are handed to the MyApplication instance, so the application object must be that class.
 */
package com.valratro.fivexdesigns.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.android.objects.ImageData;
import com.loopj.android.http.AsyncHttpClient;
import com.valratro.fivexdesigns.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Timeout handed to the HTTP client: 20 000 ms, that is 20 seconds.
     */
    private static final int REQUEST_TIMEOUT = 20 * 1000;
    /**
     * Pause in milliseconds between a failed request and its one retry.
     */
    private static final int RETRY_SLEEP = 1000;

    /**
     * Camera shots start with this prefix; getSavedImages skips such files, so only pictures the
     * app saved are listed.
     */
    private static final String CAMERA_PREFIX = "IMG_";

    /**
     * getSavedImagePath looks for this prefix followed by the image id, an underscore and the
     * image name.
     */
    private static final String SAVED_IMAGE_PREFIX = "Tattoo on MyPic_";

    /**
     * Fallbacks used when preferences hold no position. For example, an interstitial position of 3
     * allows an ad at counter 0, 3, 6 and so on.
     */
    private static final int DEFAULT_INTERSTITIAL_POSITION = 3;
    private static final int DEFAULT_DIRECT_POSITION = 2;
    private static final int DEFAULT_ROTATE_POSITION = 3;

    /**
     * Set by setup(). Until then it is null, and the methods that read it throw a
     * NullPointerException.
     */
    private static Context appContext;

    public static void setup(boolean logging, Context context) {
        // Storing the application context keeps a passed-in activity from being held by this
        // static field.
        appContext = context.getApplicationContext();
        Logger.setEnabled(logging);
    }

    //region Preferences

    private static SharedPreferences prefs(Context context) {
        // Every getter and putter below goes through this same default store.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk asynchronously; later reads in this process see the new value at
        // once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    //endregion

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null network and a network that is not yet connected both count as offline.
        return info != null && info.isConnected();
    }

    //region Ad counters (positions come with the app data, see SplashActivity)

    public static boolean isAdsEnabled(Context context) {
        // Values 1 to 4 enable ads. A missing value defaults to 4 and so counts as enabled, while
        // 0, negative values or anything above 4 turn ads off.
        int addData = getInt(context, "add_data", 4);
        return addData >= 1 && addData <= 4;
    }

    private static int increment(Context context, String key) {
        // Read, add one, write back. A missing counter starts at 0, so the first increment stores
        // 1.
        int count = getInt(context, key, 0) + 1;
        putInt(context, key, count);
        return count;
    }

    public static void incrementAdCounter(Context context) {
        increment(context, "interstitial_counter");
    }

    public static boolean canShowAd(Context context) {
        int position = getInt(context, "interstitial_position", DEFAULT_INTERSTITIAL_POSITION);
        // A position of 0 or less disables the ad and also keeps the modulo from dividing by zero.
        // With position 3, counter 6 gives 6 % 3 == 0, so true, while counter 7 gives false.
        return position > 0 && getInt(context, "interstitial_counter", 0) % position == 0;
    }

    public static void incrementDirectAdCounter(Context context) {
        increment(context, "direct_counter");
    }

    public static boolean canShowDirectAd(Context context) {
        int position = getInt(context, "direct_position", DEFAULT_DIRECT_POSITION);
        // This is a threshold, not a modulo. With position 2 the ad is allowed once the counter
        // reaches 2, and it stays allowed until resetDirectAdCounter sets the counter back to 0.
        return position > 0 && getInt(context, "direct_counter", 0) >= position;
    }

    public static void resetDirectAdCounter(Context context) {
        putInt(context, "direct_counter", 0);
    }

    public static void incrementRotateCounter(Context context) {
        increment(context, "rotate_counter");
    }

    public static boolean canShowRotateAd(Context context) {
        int position = getInt(context, "rotate_position", DEFAULT_ROTATE_POSITION);
        // Same modulo rule as canShowAd, applied to its own counter and position.
        return position > 0 && getInt(context, "rotate_counter", 0) % position == 0;
    }

    //endregion

    //region Dates

    private static SimpleDateFormat dateFormat(String pattern) {
        // Locale.US fixes month names and digits. UTC keeps time zone and daylight-saving shifts
        // from moving a parsed date across midnight.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatDate(long time, String pattern) {
        // Unlike dateFormat, this prints in the device's default time zone; createImageFile uses
        // it for its local-time file names.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        return format.format(new Date(time));
    }

    public static String convertDateFormat(String date, String fromPattern, String toPattern) {
        try {
            // Parses with one pattern and prints with the other; for example, yyyy-MM-dd to
            // dd/MM/yyyy turns year-month-day order into day/month/year.
            return dateFormat(toPattern).format(dateFormat(fromPattern).parse(date));
        } catch (ParseException e) {
            Logger.logException(e);
            // On a ParseException the input comes back unchanged.
            return date;
        }
    }

    /**
     * Whole days from the first to the second date, both yyyy-MM-dd.
     */
    public static int getDayDifference(String fromDate, String toDate) {
        try {
            SimpleDateFormat format = dateFormat("yyyy-MM-dd");
            long millis = format.parse(toDate).getTime() - format.parse(fromDate).getTime();
            // toDays truncates toward zero, so 36 hours counts as 1 day, and a fromDate later than
            // toDate gives a negative count. In UTC every date is exactly 86 400 000 ms apart from
            // the next.
            return (int) TimeUnit.MILLISECONDS.toDays(millis);
        } catch (ParseException e) {
            Logger.logException(e);
            // A date that fails to parse yields 0, the same result as two equal dates.
            return 0;
        }
    }

    /**
     * Milliseconds between two times given as millisecond strings.
     */
    public static long getTimeDifference(String fromTime, String toTime) {
        try {
            // For example, "1000" and "4500" give 3500. A non-numeric or null string throws
            // NumberFormatException, which is caught and yields 0.
            return Long.parseLong(toTime) - Long.parseLong(fromTime);
        } catch (NumberFormatException e) {
            Logger.logException(e);
            return 0;
        }
    }

    //endregion

    //region Files

    private static File storageDir(Context context) {
        // App-specific external folder; the call returns null when shared storage is not
        // available.
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The folder the app keeps its pictures in, or "" when there is none.
     */
    public static String getStorageDir(Context context, boolean create) {
        File dir = storageDir(context);
        // Returns an empty string when there is no folder, or when create is true, the folder is
        // missing and mkdirs fails. With create false, the path of a missing folder is still
        // returned.
        if (dir == null || (create && !dir.exists() && !dir.mkdirs())) {
            return "";
        }
        return dir.getAbsolutePath();
    }

    private static File[] storedFiles(Context context) {
        File dir = storageDir(context);
        // listFiles returns null for a missing folder or an I/O error; an empty array lets callers
        // loop without a null check.
        File[] files = dir == null ? null : dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * A new file in the pictures folder for the camera to write to.
     */
    public static File createImageFile() {
        // The name is the camera prefix, the local time to the second as yyyyMMdd_HHmmss, and
        // .jpg.
        String time = formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss");
        return new File(getStorageDir(appContext, true), CAMERA_PREFIX + time + ".jpg");
    }

    /**
     * Writes the bitmap into the pictures folder as name.format and returns its path.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) throws IOException {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        String extension = "png";
        // Only "jpg" or "jpeg", in any case, selects JPEG. Any other format, null included, gives
        // PNG, whose compression ignores quality.
        if ("jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format)) {
            compressFormat = Bitmap.CompressFormat.JPEG;
            extension = "jpg";
        }
        // An existing file with the same name is overwritten, because FileOutputStream truncates
        // it.
        File file = new File(getStorageDir(context, true), name + "." + extension);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(compressFormat, quality, out);
        } finally {
            // The stream is closed even when compress throws.
            out.close();
        }
        return file.getAbsolutePath();
    }

    private static String nameWithoutExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, such as ".hidden", whole; for example,
        // "a.b.png" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The path of the saved copy of a dashboard image (saved as "Tattoo on MyPic_<id>_<name>"), or "" when not saved.
     */
    public static String getSavedImagePath(Context context, ImageData image) {
        // For example, id "7" and name "rose" give "Tattoo on MyPic_7_rose". Any extension
        // matches, and when several files do, the first one in listFiles order is returned.
        String title = SAVED_IMAGE_PREFIX + image.id + "_" + image.name;
        for (File file : storedFiles(context)) {
            if (file.isFile() && nameWithoutExtension(file).equals(title)) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }

    public static boolean isImageSaved(Context context, ImageData image) {
        return getSavedImagePath(context, image).length() != 0;
    }

    /**
     * The pictures saved by the app, newest first.
     */
    public static ArrayList<String> getSavedImages() {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = storedFiles(appContext);
        // Long.compare(b, a) sorts descending, so a file modified at 2000 ms comes before one
        // modified at 1000 ms.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            // Keeps only files that do not start with the camera prefix (checked in the original
            // case) and that end in .png, .jpg or .jpeg in any case. So "img_1.jpg" is kept while
            // "IMG_1.jpg" is skipped.
            if (file.isFile() && !file.getName().startsWith(CAMERA_PREFIX)
                    && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    public static boolean deleteImage(Context context, String path) {
        File file = new File(path);
        // Returns false both when there is no file and when the delete fails.
        return file.exists() && file.delete();
    }

    /**
     * Deletes the file and drops it from the gallery.
     */
    public static void deleteFile(Context context, File file) {
        // The gallery is refreshed only after a successful delete.
        if (file.exists() && file.delete()) {
            refreshGallery(context, file);
        }
    }

    public static Bitmap getBitmapFromView(View view) {
        // A view that has not been laid out has zero size, and createBitmap throws on a zero size,
        // so null is returned instead.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 uses 4 bytes per pixel; for example, 1080 x 1920 takes about 8.3 million
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A screen sized picture filled with the colour, as a file uri the image loader can load.
     */
    public static String getColorString(int color) throws IOException {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The colour appears as 8 hex digits, alpha first, so each colour maps to one cache file
        // that is overwritten on repeat. For example, opaque red 0xFFFF0000 gives
        // color_FFFF0000.png.
        File file = new File(appContext.getCacheDir(), String.format(Locale.US, "color_%08X.png", color));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        // Frees the full-screen pixel memory as soon as the file is written; the bitmap must not
        // be used after this.
        bitmap.recycle();
        return "file://" + file.getAbsolutePath();
    }

    //endregion

    //region Gallery

    private static MyApplication app(Context context) {
        // The cast throws ClassCastException if the application object is not a MyApplication.
        return (MyApplication) context.getApplicationContext();
    }

    public static void scanMediaFile(Context context, File file) {
        app(context).scanMediaFile(file);
    }

    /**
     * Rescans a deleted file so the gallery forgets it.
     */
    public static void refreshGallery(Context context, File file) {
        app(context).refreshGallery(file);
    }

    //endregion

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, or
            // on newer Android versions one that is not visible to this app; that case maps to
            // false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setTargetPackage(Context context, Intent intent, String packageName) {
        // Restricts the intent to one app; starting it fails with ActivityNotFoundException if
        // that package cannot handle it.
        intent.setPackage(packageName);
    }

    public static int getVersionCode(Context context) {
        try {
            // Reads the int versionCode of this app's own package, falling back to 0 if the
            // package is not found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
            return 0;
        }
    }

    public static String getUserId(Context context) {
        // An empty stored string counts as missing. The random UUID is created once and stored, so
        // later calls return the same id until app data is cleared.
        String userId = getString(context, "user_id", "");
        if (userId.length() == 0) {
            userId = UUID.randomUUID().toString();
            putString(context, "user_id", userId);
        }
        return userId;
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        // nextInt(n) gives 0 to n-1. So min 2 and max 5 pick 0 to 3 and add 2, giving 2 to 5. A
        // max below min makes n zero or negative, and nextInt then throws
        // IllegalArgumentException.
        return min + new Random().nextInt(max - min + 1);
    }

    public static Context getDialogContext(Context context) {
        // Wraps the context in the AppCompat light alert-dialog theme, so dialogs built from it
        // get that look whatever the activity's theme is.
        return new ContextThemeWrapper(context, android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    //region Http

    /**
     * Sets the timeout and the app's User-Agent; retry lets a failed request be sent once more.
     */
    public static void setupRequest(Context context, AsyncHttpClient client, boolean retry) {
        // With retry true, one extra attempt is made after a RETRY_SLEEP pause; with false, the
        // first failure is final.
        client.setMaxRetriesAndTimeout(retry ? 1 : 0, RETRY_SLEEP);
        client.setTimeout(REQUEST_TIMEOUT);
        // A stored USER_AGENT replaces the client's default; an empty or missing value leaves the
        // default in place.
        String userAgent = getString(context, "USER_AGENT", "");
        if (userAgent.length() != 0) {
            client.setUserAgent(userAgent);
        }
    }

    //endregion

    /**
     * Marks the push setting ("send_push") as changed; when pushes are off the shown notifications go.
     */
    public static void updateNotificationSetting(boolean changed, Context context) {
        // The flag is stored first in every case. cancelAll then clears this app's shown
        // notifications only when send_push is false, and a missing send_push counts as true.
        putBoolean(context, "notification_setting_changed", changed);
        if (!getBoolean(context, "send_push", true)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        }
    }
}
