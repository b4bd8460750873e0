/*
 * Drives the share screen and the My Work gallery the way a user reaches them. Pictures are first
 * written with AppUtils.saveBitmap. The test then launches the app, grants storage, taps My Work,
 * and builds each next screen from the intent its predecessor started. The shown and cell helpers
 * read the centre pixel of an ImageView's bitmap, so a solid-colour picture tells which saved file
 * a view displays. The tests cover grid contents, share intents with and without the target app
 * installed and without a network, the Done result chain back to the editor, deletion by long
 * press, and rate.
 */
package com.valratro.fivexdesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** The share screen and the home screen's My Work. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareGalleryTest {

    /**
     * Only the tail of the store link is compared, so the tests pass whatever scheme or host the
     * rate button puts in front of it.
     */
    private static final String STORE_PAGE = "details?id=com.fivex.tattoo.banane.wala.apps";

    /** A picture saved the way the editor saves it. */
    private static String saved(int color) throws Exception {
        // The picture is 40x30 and erased to one colour, so its centre pixel equals color and
        // shown can recognize it later. The nanoTime suffix keeps names distinct when one test
        // saves two pictures. The returned path is what later assertions compare with the
        // image_uri extra.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return AppUtils.saveBitmap(RuntimeEnvironment.getApplication(), bitmap,
                "Tattoo on MyPic_" + System.nanoTime(), 100, "png");
    }

    /** Home screen, My Work. */
    private static MyGallaryActivity myWork() {
        SplashActivity home = Jobs.startApp();
        // Permission is granted before the tap, as a user's Allow would be, so the gallery opens
        // with storage access.
        Jobs.allowStorage();
        home.findViewById(R.id.img_my_work).performClick();
        // Jobs.open fails unless the next started activity is MyGallaryActivity, and otherwise
        // builds it from that intent. The idle afterwards lets posted work such as filling the
        // grid run.
        MyGallaryActivity gallery = Jobs.open(home, MyGallaryActivity.class);
        Jobs.idle();
        return gallery;
    }

    /** The colour in the middle of the picture the view shows, 0 while none. */
    private static int shown(ImageView view) {
        Drawable d = view.getDrawable();
        // Returns 0 for an empty view or a non-bitmap drawable. Because 0 is also transparent
        // black, the pictures used here must have an opaque centre for a non-zero result to mean
        // loaded.
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // For a 40x30 picture this reads the pixel at (20, 15).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int cell(GridView grid, int i) {
        // Reads the child at grid index i, which exists only for cells the GridView has laid out.
        return shown(grid.getChildAt(i).findViewById(R.id.imageview));
    }

    /** My Work, a tap on the picture: the share screen, its picture shown. */
    private static ShareActivity shareScreen(int color) throws Exception {
        saved(color);
        MyGallaryActivity gallery = myWork();
        GridView grid = gallery.findViewById(R.id.gridview);
        // Exactly one cell is expected, so only the single picture saved by the calling test may
        // be present.
        Jobs.waitFor(() -> grid.getChildCount() == 1, 5000);
        // Position 0 and id 0 run the grid's item listener as a tap on the first cell would.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShareActivity share = Jobs.open(gallery, ShareActivity.class);
        ImageView picture = share.findViewById(R.id.shareImageView);
        // The share screen sets its picture later, so the wait ends only once the centre pixel is
        // non-zero.
        Jobs.waitFor(() -> shown(picture) != 0, 10000);
        return share;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the framework id of an AlertDialog's message text.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering a PackageInfo with the shadow package manager makes that package count as
        // installed for the activity's checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void myWorkShowsEverySavedPictureAndATapSharesIt() throws Exception {
        String red = saved(Color.RED);
        String blue = saved(Color.BLUE);
        MyGallaryActivity gallery = myWork();
        GridView grid = gallery.findViewById(R.id.gridview);
        // Cells fill in after their bitmaps load, so the wait requires both two children and a
        // non-zero centre in each.
        Jobs.waitFor(() -> grid.getChildCount() == 2 && cell(grid, 0) != 0 && cell(grid, 1) != 0, 10000);
        // The colours are compared as sets, since the order of the two files in the grid is not
        // asserted.
        assertEquals(new HashSet<>(Arrays.asList(Color.RED, Color.BLUE)),
                new HashSet<>(Arrays.asList(cell(grid, 0), cell(grid, 1))));

        // Index 0 if the first cell is blue, otherwise 1. Tapping that cell must send blue's saved
        // path as image_uri.
        int blueAt = cell(grid, 0) == Color.BLUE ? 0 : 1;
        grid.performItemClick(grid.getChildAt(blueAt), blueAt, blueAt);
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(blue, intent.getStringExtra("image_uri"));
    }

    @Test
    public void shareScreenShowsTheSavedPicture() throws Exception {
        ShareActivity share = shareScreen(Color.GREEN);
        assertEquals(Color.GREEN, shown(share.findViewById(R.id.shareImageView)));
        // Every dialog shown so far must be closed, so the loading progress is gone once the
        // picture appears.
        assertFalse("progress left showing", ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    @Test
    public void sharesToTheChosenAppOnlyWhenInstalled() throws Exception {
        ShareActivity share = shareScreen(Color.RED);
        String path = share.getIntent().getStringExtra("image_uri");
        String text = share.getString(R.string.default_share_text);
        // buttons and apps are parallel arrays: each share button targets the package at the same
        // index.
        int[] buttons = {R.id.lay_share_facebook, R.id.lay_share_whatup, R.id.lay_share_instagram};
        String[] apps = {"com.facebook.katana", "com.whatsapp", "com.instagram.android"};
        for (int i = 0; i < apps.length; i++) {
            // Toast history is cleared each round, so the latest toast comes from this tap alone.
            ShadowToast.reset();
            share.findViewById(buttons[i]).performClick();
            // Before the package is installed, the tap starts nothing and shows the install-first
            // toast instead.
            assertNull(apps[i], shadowOf(share).getNextStartedActivityForResult());
            assertEquals(share.getString(R.string.msg_install_application_first), ShadowToast.getTextOfLatestToast());

            install(apps[i]);
            share.findViewById(buttons[i]).performClick();
            // Once installed, the tap starts a chooser wrapping an ACTION_SEND aimed at that
            // package, with the saved file as a file Uri stream and a message that starts with the
            // default share text.
            Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(apps[i], send.getPackage());
            assertEquals("image/*", send.getType());
            assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
        }

        // The other button sends without a package, leaving the target to the chooser. The stream
        // is compared as a File because only its path is known here.
        share.findViewById(R.id.lay_share_other).performClick();
        Intent send = shadowOf(share).getNextStartedActivityForResult().intent
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getPackage());
        assertEquals(new File(path), new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));

        ConnectivityManager cm = (ConnectivityManager) share.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see no connection: no activity starts, and an
        // AlertDialog shows the connection message.
        shadowOf(cm).setActiveNetworkInfo(null);
        share.findViewById(R.id.lay_share_other).performClick();
        assertNull(shadowOf(share).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(share.getString(R.string.connection_not_available), message(dialog));
    }

    @Test
    public void doneClosesShareScreenAndTheEditor() throws Exception {
        // Jobs.openEditor goes through home, Gallery and the picker result. Save may start the
        // share screen after background work, hence the wait. The wait uses peek, which leaves the
        // intent queued for Jobs.open.
        MainActivity editor = Jobs.openEditor(Jobs.picture(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        editor.findViewById(R.id.imagesave).performClick();
        Jobs.waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null, 10000);
        // The intent is kept so the share screen's result can be delivered back under the request
        // that started it.
        Intent intent = shadowOf(editor).peekNextStartedActivityForResult().intent;
        ShareActivity share = Jobs.open(editor, ShareActivity.class);
        share.findViewById(R.id.img_applay).performClick();
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // Handing the share screen's OK result to the editor, as the framework would after it
        // finishes, must make the editor finish too.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void longPressAsksToDeleteThePicture() throws Exception {
        String kept = saved(Color.RED);
        MyGallaryActivity gallery = myWork();
        GridView grid = gallery.findViewById(R.id.gridview);
        Jobs.waitFor(() -> grid.getChildCount() == 1, 5000);

        longPress(grid.getChildAt(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.image_delete_msg), message(dialog));
        // Negative keeps both the file and its cell; the later positive deletes the file and
        // empties the grid and its adapter.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.idle();
        assertTrue(new File(kept).exists());
        assertEquals(1, grid.getChildCount());

        longPress(grid.getChildAt(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertFalse(new File(kept).exists());
        assertEquals(0, grid.getChildCount());
        assertEquals(0, grid.getAdapter().getCount());
    }

    /**
     * Presses the view's centre in window coordinates through the root view, so the touch is
     * routed as a real one. It then advances the main looper clock so the long-press callback
     * fires. The release reuses the down time so it ends the same gesture.
     */
    private static void longPress(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 1000 ms is longer than the platform's default long-press timeout.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Jobs.idle();
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        ShareActivity share = shareScreen(Color.RED);
        share.findViewById(R.id.img_rate).performClick();
        // The rate button on the share screen and the one on My Work must each start an
        // ACTION_VIEW whose data ends with the app's store page.
        Intent store = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith(STORE_PAGE));

        // A second launch in the same test; its intent is read from the new gallery's own shadow.
        MyGallaryActivity gallery = myWork();
        gallery.findViewById(R.id.img_rate).performClick();
        store = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith(STORE_PAGE));
    }
}
