/*
 * Robolectric tests that run the home screen's jobs from a launcher start. They cover startup
 * fetching and storing of the server answer, the offline fallback, the more-apps strip, camera and
 * gallery into the editor, rate/share/feedback, the update and rate dialogs, back-to-exit, and
 * notification links. start() and visit() create and cycle SplashActivity. install() and offline()
 * fake installed packages and a lost network. next() pops the intents the app started for a
 * result, shownDialog() finds the dialog on screen, and pref() reads saved values. RecordingClient
 * shadows AsyncHttpClient.post, logging each request before the real post runs.
 */
package com.valratro.fivexdesigns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.objects.MoreAppData;
import com.fivex.tattoo.banane.wala.apps.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.valratro.fivexdesigns.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen's jobs, each run from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The app's own package, expected in store links, in the share text and in the file provider
     * authority.
     */
    private static final String PKG = "com.fivex.tattoo.banane.wala.apps";

    @Test
    @Config(shadows = RecordingClient.class, instrumentedPackages = "com.loopj.android.http")
    public void startupFetchesStoresAndShowsTheAppData() throws Exception {
        // sent is static and shared across tests, so it is emptied first.
        RecordingClient.sent.clear();
        // Installed but not launchable; this app must still drop out of the more-apps list.
        install("com.fivex.beard.booth", false);
        SplashActivity home = Jobs.startApp();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertFalse(RecordingClient.sent.isEmpty());
        // The first recorded request must be the app-data call carrying the package name and the
        // messaging token.
        String sent = RecordingClient.sent.get(0);
        assertTrue(sent, sent.startsWith("http://127.0.0.1:8099/app_data?"));
        assertTrue(sent, sent.contains("package_name=" + PKG) && sent.contains("fcm_token=" + token));
        // Each field of the answer is saved under its own preference key.
        assertTrue(pref("last_responce_data").contains("http://127.0.0.1:8099/files/icons/neon_photo.png"));
        assertEquals("c3f1a9d27b4e", pref("token"));
        assertEquals("12", pref("category_id"));
        assertTrue(pref("meta_data").contains("http://127.0.0.1:8099/files/meta/border_1.png"));
        assertEquals("000000000000000_000000000000003", pref("facebook_native_id"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_my_ideas).getVisibility());
        // own app and the installed one left out
        assertEquals(List.of("com.fivex.neon.photo", "com.fivex.photo.frames"), moreApps(home));
    }

    @Test
    public void offlineUsesTheStoredAnswerOrAsksForAConnection() {
        offline();
        // The stored answer has photo_ideas 0, which hides My Ideas, along with a category and a
        // one-app list. Offline, the screen uses it with no dialog.
        AppUtils.putString(RuntimeEnvironment.getApplication(), "last_responce_data", "{\"statuscode\":1,"
                + "\"photo_ideas\":0,\"category_id\":\"7\",\"more_apps\":[{\"package_name\":\"com.x.one\"}]}");
        SplashActivity home = start().get();
        assertEquals(View.GONE, home.findViewById(R.id.img_my_ideas).getVisibility());
        assertEquals("7", pref("category_id"));
        assertEquals(List.of("com.x.one"), moreApps(home));
        assertNull(shownDialog());

        // With the stored answer emptied, the next offline start has nothing to show, so it asks
        // for a connection; the negative button then closes the screen.
        AppUtils.putString(home, "last_responce_data", "");
        SplashActivity second = start().get();
        Dialog dialog = shownDialog();
        assertTrue(texts(dialog), texts(dialog).contains("No connection"));
        assertEquals("Settings", button(dialog, AlertDialog.BUTTON_POSITIVE).getText().toString());
        button(dialog, AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void moreAppsIconOpensStorePageOrLaunchesTheApp() throws Exception {
        SplashActivity home = Jobs.startApp();
        RecyclerView list = home.findViewById(R.id.list_more_apps);
        View icon = list.getChildAt(0);
        // Each icon's tag holds its app's data, and the package name is read from it.
        String pkg = ((MoreAppData) icon.getTag()).package_name;
        // The app is not installed yet, so the click opens its store page.
        icon.performClick();
        assertStorePage(home, pkg);

        // Once the app is installed with a launcher activity, the same icon launches it.
        install(pkg, true);
        icon.performClick();
        Intent launch = next(home);
        assertEquals(new ComponentName(pkg, pkg + ".Main"), launch.getComponent());
    }

    @Test
    public void cameraAsksForStorageThenOpensTheEditorWithThePhoto() throws Exception {
        SplashActivity home = Jobs.startApp();
        home.findViewById(R.id.img_camera).performClick();
        // Robolectric records the permission request as a started activity, and nothing else
        // starts until it is answered.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(home).getAction());
        assertNull(next(home));
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(home).getLastRequestedPermission().requestCode;
        Jobs.allowStorage();
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is granted.
        home.onRequestPermissionsResult(code, asked, new int[asked.length]);

        Intent camera = next(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The camera gets a content URI from the app's own provider instead of a file path.
        assertEquals(PKG + ".provider", output.getAuthority());
        byte[] photo = {1, 2, 3, 4, 5};
        // Writes bytes through the URI, as a camera app would, before reporting success.
        try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Jobs.idle();
        MainActivity editor = Jobs.open(home, MainActivity.class);
        File file = new File(editor.getIntent().getStringExtra("image_uri"));
        // The editor receives a file path whose bytes match what the camera wrote.
        assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void galleryOpensTheEditorOrSaysThePictureIsMissing() throws Exception {
        SplashActivity home = Jobs.startApp();
        Jobs.allowStorage();
        File picture = new File(home.getFilesDir(), "picked.png");
        Files.write(picture.toPath(), new byte[]{9});
        home.findViewById(R.id.img_gallery).performClick();
        Intent pick = next(home);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The gallery answers with a file URI. The editor must get that file's absolute path.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Jobs.idle();
        Intent editor = next(home);
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picture.getAbsolutePath(), editor.getStringExtra("image_uri"));

        home.findViewById(R.id.img_gallery).performClick();
        pick = next(home);
        // A URI for a file that does not exist must start nothing and show a toast instead.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(home.getFilesDir(), "gone.png"))));
        Jobs.idle();
        assertNull(next(home));
        assertEquals("Picture does not exist in the memory card", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myWorkAndMyIdeasOpenTheirScreens() {
        SplashActivity home = Jobs.startApp();
        Jobs.allowStorage();
        home.findViewById(R.id.img_my_work).performClick();
        assertEquals(MyGallaryActivity.class.getName(),
                next(home).getComponent().getClassName());
        home.findViewById(R.id.img_my_ideas).performClick();
        assertEquals(DashboardActivity.class.getName(),
                next(home).getComponent().getClassName());
    }

    @Test
    public void rateShareAndFeedbackOrTheConnectionDialogOffline() {
        SplashActivity home = Jobs.startApp();
        home.findViewById(R.id.img_rate).performClick();
        assertStorePage(home, PKG);

        home.findViewById(R.id.img_share).performClick();
        Intent chooser = next(home);
        // Share goes through a chooser, and the real send intent is its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must contain the app's store details link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + PKG));

        home.findViewById(R.id.img_feedback).performClick();
        Intent mail = next(home);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@fivexdesigns.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback for FiveX Designs Tattoo on My Photo downloaded from Google Play Store",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));

        offline();
        for (int id : new int[]{R.id.img_rate, R.id.img_share, R.id.img_feedback}) {
            // Reset on each pass so shownDialog() sees only the dialog this click opened.
            ShadowDialog.reset();
            home.findViewById(id).performClick();
            // Offline, none of the three buttons starts anything.
            assertNull(next(home));
            assertTrue(texts(shownDialog()).contains("Internet connection is not available"));
        }
    }

    @Test
    public void updateDialogShowsForANewerVersion() {
        offline();
        // A stored answer that asks for an update at version code 2 must bring up the Update
        // dialog on an offline start.
        AppUtils.putString(RuntimeEnvironment.getApplication(), "last_responce_data",
                "{\"statuscode\":1,\"photo_ideas\":1,\"update_app\":2,\"current_version_code\":2}");
        start();
        Dialog dialog = shownDialog();
        assertTrue(texts(dialog), texts(dialog).contains("Update available"));
        assertEquals("Update", button(dialog, AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void rateDialogShowsAtTheFifthVisit() {
        ActivityController<SplashActivity> controller = start();
        SplashActivity home = controller.get();
        // The dialog must first show when the visit count reaches 5.
        Dialog dialog = visitUntilRateDialog(controller);
        button(dialog, AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.idle();
        // Declining resets the count to 0, so the dialog comes back 5 visits later.
        assertEquals(0, AppUtils.getInt(home, "rateus_count", 0));

        dialog = visitUntilRateDialog(controller);
        button(dialog, AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        // Accepting opens the store page. After that, six more visits show no dialog.
        assertStorePage(home, PKG);
        for (int i = 0; i < 6; i++) {
            visit(controller);
            assertNull(shownDialog());
        }
    }

    @Test
    public void backTwiceWithinThreeSecondsCloses() {
        SplashActivity home = Jobs.startApp();
        back(home);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // 3.1 s is past the three-second window, so the next press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        back(home);
        assertFalse(home.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // This press is 2 s after the previous one, inside the window, so the screen closes.
        back(home);
        assertTrue(home.isFinishing());
    }

    @Test
    public void notificationLinkOpensStorePageAppOrBrowser() throws Exception {
        String store = "https://play.google.com/store/apps/details?id=com.fivex.neon.photo";
        // A store link for an app that is not installed opens its store page and closes the alert.
        MyAlertDialogActivity alert = notification(store);
        assertStorePage(alert, "com.fivex.neon.photo");
        assertTrue(alert.isFinishing());

        install("com.fivex.neon.photo", true);
        // With the app installed and launchable, the same link launches it.
        alert = notification(store);
        assertEquals("com.fivex.neon.photo", next(alert).getComponent().getPackageName());

        // A link that is not a store link opens in a browser view intent.
        alert = notification("https://example.com/news");
        Intent browser = next(alert);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/news"), browser.getData());

        // With no link at all, nothing starts and the alert just closes.
        alert = notification(null);
        assertNull(next(alert));
        assertTrue(alert.isFinishing());
    }

    private static ActivityController<SplashActivity> start() {
        ActivityController<SplashActivity> c =
                Robolectric.buildActivity(SplashActivity.class, Jobs.launcherIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Online, it waits up to 20 s for the backend answer to be stored. Offline, the stored
        // answer is read at once.
        if (AppUtils.isNetworkAvailable(c.get())) {
            Jobs.waitFor(() -> Jobs.stored("last_responce_data"), 20000);
        }
        Jobs.idle();
        return c;
    }

    /** Leaves the home screen and comes back (3 s on it) until the rate dialog shows; none before the 5th count. */
    private static Dialog visitUntilRateDialog(ActivityController<SplashActivity> c) {
        // Allows up to 8 visits. Starting from a count of 0, the dialog must appear on the 5th;
        // any earlier dialog fails the test.
        for (int i = 0; i < 8; i++) {
            // The count read before each visit gives the count this visit reaches, before + 1.
            int before = AppUtils.getInt(c.get(), "rateus_count", 0);
            visit(c);
            Dialog dialog = shownDialog();
            if (dialog != null && texts(dialog).contains("Rate Tattoo on My Photo")) {
                assertEquals(5, before + 1);
                return dialog;
            }
            assertTrue("no dialog at count " + (before + 1), before + 1 < 5);
        }
        throw new AssertionError("no rate dialog");
    }

    private static void visit(ActivityController<SplashActivity> c) {
        // Runs a full leave-and-return cycle, then 3.1 s on the main looper so more than 3 s pass
        // on screen.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    private static MyAlertDialogActivity notification(String url) {
        // Built with the extras a notification tap would carry; app_url is left out when null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAlertDialogActivity.class)
                .putExtra("notify_open", true).putExtra("title", "New app");
        if (url != null) {
            intent.putExtra("app_url", url);
        }
        return Robolectric.buildActivity(MyAlertDialogActivity.class, intent).setup().get();
    }

    private static void back(Activity activity) {
        // Sends a down and an up event, as one real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The next screen the activity started (the app starts them all for a result), or null. */
    private static Intent next(Activity activity) {
        // Each call consumes one started intent, so repeated calls walk through later starts.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private static void assertStorePage(Activity from, String pkg) {
        Intent intent = next(from);
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String data = intent.getDataString();
        // Both the market scheme and the https store page are accepted.
        assertTrue(data, data.equals("market://details?id=" + pkg)
                || data.equals("https://play.google.com/store/apps/details?id=" + pkg));
    }

    private static void install(String pkg, boolean launchable) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Registers the package only. launchable also adds a ".Main" activity with a MAIN/LAUNCHER
        // filter, so a launch intent for the package can resolve.
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the offline paths in these tests are taken.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static String pref(String key) {
        return AppUtils.getString(RuntimeEnvironment.getApplication(), key, "");
    }

    /** Package names in the more-apps strip, sorted. */
    private static List<String> moreApps(SplashActivity home) {
        RecyclerView list = home.findViewById(R.id.list_more_apps);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((MoreAppData) list.getChildAt(i).getTag()).package_name);
        }
        // A null comparator sorts in natural order, so the check ignores display order.
        names.sort(null);
        return names;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static TextView button(Dialog dialog, int which) {
        return ((AlertDialog) dialog).getButton(which);
    }

    private static String texts(Dialog dialog) {
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        // Joins title and message as "title|message", with an empty string for any view that is
        // missing.
        return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
    }

    /** Sees the requests the app sends (url and params) and lets them go on to the backend. */
    @Implements(AsyncHttpClient.class)
    public static class RecordingClient {
        /**
         * Static, so the shadow records into it across instances; tests clear it themselves.
         */
        static final List<String> sent = new ArrayList<>();
        @RealObject
        private AsyncHttpClient real;

        @Implementation
        protected RequestHandle post(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
            // The params' string form is where the startup test looks for key=value pairs.
            sent.add(url + "?" + params);
            // @Direct calls the real AsyncHttpClient.post instead of this shadow again, so the
            // request still reaches the backend.
            return reflector(Client.class, real).post(context, url, params, handler);
        }

        @ForType(AsyncHttpClient.class)
        interface Client {
            @Direct
            RequestHandle post(Context context, String url, RequestParams params, ResponseHandlerInterface handler);
        }
    }
}
