/*
 * Robolectric tests of the My Ideas screen using images served from the folder under stubs/server.
 * They cover grid paging, the details view with zoom and next/previous, download and delete, the
 * wallpaper and share choosers, the options menu, and the offline dialog. Each image is identified
 * by the colour of its middle pixel. That colour is read both from the files on disk and from the
 * bitmaps the screen shows, so the tests compare colours rather than names. The media scanner is
 * shadowed so every scan answers at once with a content URI built from the path.
 */
package com.valratro.fivexdesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.fivex.tattoo.banane.wala.apps.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.fivexdesigns.database.PixelWallDbHelper;
import com.valratro.fivexdesigns.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** My Ideas, pages of images from the backend stand-in (8 images). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DashboardTest.HostMediaScanner.class)
public class DashboardTest {

    /** The host's media scanner: answers every scan with a media uri of the file. */
    @Implements(MediaScannerConnection.class)
    public static class HostMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) {
                for (String path : paths) {
                    // The URI is the images prefix followed by the absolute path, which the
                    // wallpaper test compares against the saved file. No content is registered for
                    // this URI.
                    callback.onScanCompleted(path, Uri.parse("content://media/external/images" + path));
                }
            }
        }
    }

    /**
     * The four grid cells of a page, in order, so one page shows four images.
     */
    private static final int[] CELLS = {R.id.image01, R.id.image02, R.id.image03, R.id.image04};
    /**
     * The tail of a store address for this app's package, in either the market form or the web
     * form.
     */
    private static final String STORE = "details?id=com.fivex.tattoo.banane.wala.apps";

    /** The colours of the backend's images, in its order. */
    private static int[] backendColors() {
        // The path is relative to the working directory of the test run. Sorting by name gives a
        // fixed order, since listFiles promises none.
        File[] files = new File("stubs/server/data/images").listFiles();
        Arrays.sort(files);
        int[] colors = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            colors[i] = middle(BitmapFactory.decodeFile(files[i].getPath()));
        }
        return colors;
    }

    private static int middle(Bitmap b) {
        // A null bitmap gives 0, and no opaque image colour equals 0.
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int shown(View root, int id) {
        Drawable d = ((ImageView) root.findViewById(id)).getDrawable();
        // Returns 0 while the cell has no drawable or holds one that is not a bitmap.
        return d instanceof BitmapDrawable ? middle(((BitmapDrawable) d).getBitmap()) : 0;
    }

    /** Home screen, My Ideas. */
    private static DashboardActivity myIdeas() {
        SplashActivity home = Jobs.startApp();
        Jobs.allowStorage();
        home.findViewById(R.id.img_my_ideas).performClick();
        DashboardActivity dashboard = Jobs.open(home, DashboardActivity.class);
        Jobs.idle();
        return dashboard;
    }

    private static View screen(DashboardActivity dashboard) {
        return dashboard.getWindow().getDecorView();
    }

    /** Waits until the grid shows the four colours from the given one on (0 where a cell is empty). */
    private static void waitForPage(View root, int[] colors, int from) {
        Jobs.waitFor(() -> {
            for (int i = 0; i < CELLS.length; i++) {
                // Cells past the last image must be empty. With 8 images and from = 4 every cell
                // expects an image; with from = 6, cells 3 and 4 would expect 0.
                if (shown(root, CELLS[i]) != (from + i < colors.length ? colors[from + i] : 0)) {
                    return false;
                }
            }
            return true;
        }, 20000);
    }

    /** My Ideas, the first image tapped: the view of its details (the grid hidden behind has the same ids). */
    private static View details(DashboardActivity dashboard, int[] colors) {
        waitForPage(screen(dashboard), colors, 0);
        screen(dashboard).findViewById(R.id.image01).performClick();
        Jobs.idle();
        // The details fragment's view is searched instead of the whole screen, so the lookups
        // reach the details' widgets.
        View view = dashboard.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant").getView();
        Jobs.waitFor(() -> shown(view, R.id.imgFullPhoto) == colors[0], 20000);
        return view;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The item of the screen's options menu, chosen. */
    private static void choose(DashboardActivity dashboard, int id) {
        Menu menu = new RoboMenu(dashboard);
        // The menu is inflated into a RoboMenu and the item is passed straight to
        // onOptionsItemSelected, without showing any menu.
        dashboard.onCreateOptionsMenu(menu);
        dashboard.onOptionsItemSelected(menu.findItem(id));
        Jobs.idle();
    }

    private static Intent nextStarted(DashboardActivity dashboard) {
        // getNextStartedActivityForResult also takes the intent off the queue, so the next call
        // sees the following start.
        return shadowOf(dashboard).getNextStartedActivityForResult().intent;
    }

    @Test
    public void gridPagesThroughTheBackendImagesAndStoresThem() {
        int[] colors = backendColors();
        // Eight images make exactly two full pages of four.
        assertEquals(8, colors.length);
        DashboardActivity dashboard = myIdeas();
        View root = screen(dashboard);
        TextView page = root.findViewById(R.id.txt_page);
        waitForPage(root, colors, 0);
        assertEquals("1", page.getText().toString());

        root.findViewById(R.id.frm_next).performClick();
        waitForPage(root, colors, 4);
        assertEquals("2", page.getText().toString());
        // Tapping next on the last page must leave page 2 and its images unchanged.
        root.findViewById(R.id.frm_next).performClick();
        Jobs.idle();
        waitForPage(root, colors, 4);
        assertEquals("2", page.getText().toString());

        root.findViewById(R.id.frm_previous).performClick();
        waitForPage(root, colors, 0);
        assertEquals("1", page.getText().toString());

        StringBuilder stored = new StringBuilder();
        // Each record is appended as its id followed directly by its name, then a space.
        for (ImageData image : new PixelWallDbHelper(dashboard).getAllImageData()) {
            stored.append(image.id).append(image.name).append(' ');
        }
        assertEquals("101_red 202_green 303_blue 404_yellow 505_purple 606_orange 707_teal 808_brown ", stored.toString());
    }

    @Test
    public void detailsShowTheImageLargeZoomAndMoveThroughAllImages() {
        int[] colors = backendColors();
        DashboardActivity dashboard = myIdeas();
        View view = details(dashboard, colors);
        ImageView photo = view.findViewById(R.id.imgFullPhoto);
        // The horizontal scale of the image matrix measures zoom; the pinch must raise it by more
        // than 20%.
        float before = scale(photo);
        pinch(photo);
        assertTrue(scale(photo) + " > " + before, scale(photo) > before * 1.2f);

        // Next walks forward through images 1 to 7, then previous walks back to 0, each step
        // waiting for that image's colour. This goes past the four images on the grid's first
        // page.
        for (int i = 1; i < colors.length; i++) {
            view.findViewById(R.id.frm_next).performClick();
            // A final copy of the loop index for the lambda to capture.
            final int at = i;
            Jobs.waitFor(() -> shown(view, R.id.imgFullPhoto) == colors[at], 20000);
        }
        for (int i = colors.length - 2; i >= 0; i--) {
            view.findViewById(R.id.frm_previous).performClick();
            final int at = i;
            Jobs.waitFor(() -> shown(view, R.id.imgFullPhoto) == colors[at], 20000);
        }

        // another image of the grid opened while the details are on top: its details replace them
        screen(dashboard).findViewById(R.id.image02).performClick();
        Jobs.idle();
        // Looked up again because the replacing fragment has its own view.
        View other = dashboard.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant").getView();
        Jobs.waitFor(() -> shown(other, R.id.imgFullPhoto) == colors[1], 20000);
    }

    @Test
    public void scanningASavedPictureKeepsItsGalleryEntry() throws Exception {
        File picture = Jobs.picture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ((MyApplication) RuntimeEnvironment.getApplication()).refreshGallery(picture);
        Jobs.idle();
        // The shadowed resolver records every delete, so an empty list means refreshGallery
        // removed no content URI for a file that still exists.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeletedUris().isEmpty());
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the image moving apart. */
    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        // The pointer index goes in the action's upper bits, so this marks the second finger
        // (index 1) for POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(view, t, MotionEvent.ACTION_DOWN, 1, 20));
        view.dispatchTouchEvent(touch(view, t, MotionEvent.ACTION_POINTER_DOWN | second, 2, 20));
        for (int step = 1; step <= 10; step++) {
            // Both fingers spread from 20 to 170 pixels either side of the middle in 15-pixel
            // steps, so the distance between them grows from 40 to 340.
            view.dispatchTouchEvent(touch(view, t + step * 20, MotionEvent.ACTION_MOVE, 2, 20 + step * 15));
        }
        view.dispatchTouchEvent(touch(view, t + 220, MotionEvent.ACTION_POINTER_UP | second, 2, 170));
        // The second finger lifts first, then the first; both up events carry the final spread.
        view.dispatchTouchEvent(touch(view, t + 240, MotionEvent.ACTION_UP, 1, 170));
        Jobs.idle();
    }

    /** Fingers either side of the view's middle, half apart. */
    private static MotionEvent touch(View view, long time, int action, int fingers, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half to the left of centre and finger 1 half to the right; for
            // example, a view 400 wide with half 20 gives x 180 and 220.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -half : half);
            coords[i].y = view.getHeight() / 2f;
            coords[i].pressure = 1;
        }
        // After the pointers come meta and button state 0, x and y precision 1, then device id,
        // edge flags, source and flags, all 0. Down time equals event time.
        return MotionEvent.obtain(time, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void downloadSavesTheImageAndDeleteRemovesIt() {
        int[] colors = backendColors();
        DashboardActivity dashboard = myIdeas();
        View view = details(dashboard, colors);
        TextView button = view.findViewById(R.id.imgDownload);
        assertEquals(dashboard.getString(R.string.btn_download), button.getText().toString());
        // The expected name joins the save prefix with the first image's id and name, with a jpg
        // extension.
        File saved = new File(AppUtils.getStorageDir(dashboard, false), "Tattoo on MyPic_1_01_red.jpg");

        view.findViewById(R.id.frmDownload).performClick();
        // The download is complete when the file exists and the button has switched to the delete
        // label.
        Jobs.waitFor(() -> saved.exists() && button.getText().toString().equals(dashboard.getString(R.string.btn_del)), 20000);
        Bitmap pixels = BitmapFactory.decodeFile(saved.getPath());
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares the blue, green and red bytes (shifts 0, 8, 16) within 6 levels each, since
            // JPEG shifts colours slightly; alpha is not compared.
            assertEquals((colors[0] >> shift) & 0xFF, (middle(pixels) >> shift) & 0xFF, 6);
        }
        assertEquals(dashboard.getString(R.string.msg_downloaded_successfully), ShadowToast.getTextOfLatestToast());

        // A second tap on the same button deletes the file and restores the download label.
        view.findViewById(R.id.frmDownload).performClick();
        Jobs.idle();
        assertFalse(saved.exists());
        assertEquals(dashboard.getString(R.string.btn_download), button.getText().toString());
    }

    @Test
    public void setAsWallpaperAndShareOfferTheirChoosers() {
        int[] colors = backendColors();
        DashboardActivity dashboard = myIdeas();
        View view = details(dashboard, colors);
        File saved = new File(AppUtils.getStorageDir(dashboard, false), "Tattoo on MyPic_1_01_red.jpg");

        view.findViewById(R.id.frmSetAsWallpaper).performClick();
        // The wallpaper action saves the image first, and the chooser appears once that is done.
        Jobs.waitFor(() -> shadowOf(dashboard).peekNextStartedActivityForResult() != null, 20000);
        assertTrue(saved.exists());
        Intent chooser = nextStarted(dashboard);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // The data URI comes from the shadowed scanner: the images prefix followed by the saved
        // file's path.
        assertEquals("content://media/external/images" + saved, setAs.getDataString());
        assertEquals("image/*", setAs.getType());

        view.findViewById(R.id.frmShare).performClick();
        Jobs.idle();
        chooser = nextStarted(dashboard);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must point at the saved file itself.
        assertEquals(saved, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(dashboard.getString(R.string.default_share_text)));
    }

    @Test
    public void menuOpensStoreSharesShowsPagesClearsCacheAndKeepsNotificationChoice() throws Exception {
        int[] colors = backendColors();
        DashboardActivity dashboard = myIdeas();
        waitForPage(screen(dashboard), colors, 0);

        // Both the toolbar rate item and the settings entry must open this app's store page.
        for (int id : new int[] {R.id.action_rate_us, R.id.tvSettingRateus}) {
            choose(dashboard, id);
            Intent store = nextStarted(dashboard);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertTrue(store.getDataString(), store.getDataString().endsWith(STORE));
        }
        choose(dashboard, R.id.more_from_us);
        // The publisher name is encoded, so its space arrives as %20.
        assertTrue(nextStarted(dashboard).getDataString().endsWith("search?q=pub:FiveX%20Designs"));
        choose(dashboard, R.id.tell_a_friend_btn);
        Intent tell = nextStarted(dashboard).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, tell.getAction());
        // The shared text ends with the app's store address, as AdConfig.getShareText builds it.
        assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

        int[] items = {R.id.action_disclaimer, R.id.action_dmca};
        String[] pages = {"disclaimer.html", "DMCA.html"};
        for (int i = 0; i < items.length; i++) {
            choose(dashboard, items[i]);
            assertTrue(latestDialog().isShowing());
            WebView web = latestDialog().findViewById(R.id.webView);
            // Each page is loaded from the app's assets through the file scheme, and the asset
            // must not be empty.
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            assertTrue(dashboard.getAssets().open(pages[i]).available() > 0);
        }

        // The first page stores four records. Clearing the cache must empty the database as well
        // as the image loader's disk and memory caches.
        assertEquals(4, new PixelWallDbHelper(dashboard).getAllImageData().size());
        choose(dashboard, R.id.tvClearCache);
        assertEquals(0, new PixelWallDbHelper(dashboard).getAllImageData().size());
        String[] cached = ImageLoader.getInstance().getDiskCache().getDirectory().list();
        // list() returns null when the cache folder does not exist, which counts as empty.
        assertEquals(0, cached == null ? 0 : cached.length);
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        assertEquals(dashboard.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());

        choose(dashboard, R.id.tvSettingNotification);
        ListView choices = latestDialog().getListView();
        assertEquals(2, choices.getAdapter().getCount());
        // With send_push unset, and so true, the second of the two choices starts checked. Tapping
        // the first stores false, and reopening the dialog shows the first checked.
        assertEquals(1, choices.getCheckedItemPosition());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Jobs.idle();
        assertFalse(AppUtils.getBoolean(dashboard, "send_push", true));
        choose(dashboard, R.id.tvSettingNotification);
        assertEquals(0, latestDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void offlineShowsTheConnectionDialog() {
        SplashActivity home = Jobs.startApp();
        Jobs.allowStorage();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes AppUtils.isNetworkAvailable report offline before My Ideas
        // is opened.
        shadowOf(cm).setActiveNetworkInfo(null);
        home.findViewById(R.id.img_my_ideas).performClick();
        DashboardActivity dashboard = Jobs.open(home, DashboardActivity.class);
        Jobs.idle();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dashboard.getString(R.string.connection_not_available),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
