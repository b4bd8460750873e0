/*
 * Robolectric tests of the crop screen opened from the editor. They draw with native graphics so
 * pixels can be read back. A photo of coloured 50-pixel blocks is loaded into the editor, the crop
 * tool is opened, and the crop view is drawn into a bitmap. frame() then scans that bitmap's
 * middle row and column for bright pixels to locate the crop area. The tests check three things:
 * the photo fills the frame with its blocks in place, each shape button sets the frame's
 * width-to-height ratio, and applying returns a PNG path that the editor turns into exactly the
 * chosen pixels.
 */
package com.valratro.fivexdesigns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fivex.tattoo.banane.wala.apps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CropScreenTest.HostMediaScanner.class)
public class CropScreenTest {

    /**
     * All eight colours are opaque and have at least one channel at 0xFF, so bright() accepts
     * every block.
     */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
            Color.CYAN, Color.MAGENTA, 0xFFFF8000, 0xFF8000FF};

    @Test
    public void loadShowsPhotoInCropFrame() throws Exception {
        CropActivity crop = openCrop(editorWith(photo(200, 100)));
        Bitmap shot = shot(crop.findViewById(R.id.cropImageView));
        int[] frame = frame(shot);
        // scale maps photo pixels to screen pixels; for example, a frame 400 pixels wide over the
        // 200-pixel photo gives 2.
        float scale = (frame[1] - frame[0]) / 200f;
        // A 200 x 100 photo gives a 2:1 frame; the 0.03 tolerance absorbs rounding at the frame
        // edges.
        assertEquals(2f, (frame[1] - frame[0]) / (float) (frame[3] - frame[2]), 0.03f);
        for (int i = 0; i < 8; i++) {
            // Block i sits at column i % 4 and row i / 4 of the photo, so block 5 is centred at
            // photo (75, 75), which is then scaled into the frame.
            int x = frame[0] + Math.round((25 + 50 * (i % 4)) * scale);
            int y = frame[2] + Math.round((25 + 50 * (i / 4)) * scale);
            // At photo (75, 75), photo() uses index 75/50 + 4 * (75/50) = 1 + 4 = 5, so COLOURS[i]
            // is the expected colour for block i.
            assertEquals("block " + i, COLOURS[i], shot.getPixel(x, y));
        }
        // the frame's handles sit on the photo's corners
        assertEquals(Color.WHITE, shot.getPixel(frame[0] + 2, frame[2] + 2));
        // frame[1] and frame[3] are exclusive, so subtracting 2 lands two pixels inside the lower
        // right corner.
        assertEquals(Color.WHITE, shot.getPixel(frame[1] - 2, frame[3] - 2));
    }

    @Test
    public void modesSetTheFrameShape() throws Exception {
        CropActivity crop = openCrop(editorWith(photo(200, 100)));
        View view = crop.findViewById(R.id.cropImageView);
        int[] buttons = {R.id.img_crp_square, R.id.img_crp_43, R.id.img_crp_34, R.id.img_crp_169, R.id.img_crp_916,
                R.id.img_crp_32, R.id.img_crp_23, R.id.img_crp_fit, R.id.img_crp_free};
        // Expected width divided by height for each button, in the same order. Fit and free both
        // give the photo's own 2:1 here.
        float[] ratios = {1f, 4f / 3, 3f / 4, 16f / 9, 9f / 16, 3f / 2, 2f / 3, 2f, 2f};
        for (int i = 0; i < buttons.length; i++) {
            crop.findViewById(buttons[i]).performClick();
            int[] frame = frame(shot(view));
            // The 0.04 tolerance absorbs a pixel or two of rounding on each edge.
            assertEquals("mode " + i, ratios[i], (frame[1] - frame[0]) / (float) (frame[3] - frame[2]), 0.04f);
        }
        // free: dragging the lower right corner to the left narrows the frame only
        int[] before = frame(shot(view));
        // Starts one pixel inside the lower right corner and moves 60 pixels left. Width must
        // shrink by 60 and height stay the same, each within 2 pixels.
        drag(view, before[1] - 1, before[3] - 1, before[1] - 61, before[3] - 1);
        int[] after = frame(shot(view));
        assertEquals(before[1] - before[0] - 60, after[1] - after[0], 2);
        assertEquals(before[3] - before[2], after[3] - after[2], 2);
    }

    @Test
    public void applyReplacesEditorPhotoWithFramedArea() throws Exception {
        Bitmap photo = photo(200, 100);
        MainActivity editor = editorWith(photo);
        CropActivity crop = openCrop(editor);
        View view = crop.findViewById(R.id.cropImageView);
        crop.findViewById(R.id.img_crp_32).performClick();
        // 3:2 frame is 150 x 100 in the middle; the user pushes it to the photo's right edge
        drag(view, view.getWidth() / 2, view.getHeight() / 2, view.getWidth() / 2 + 150, view.getHeight() / 2);
        crop.findViewById(R.id.img_applay).performClick();
        // The result is set only when the activity finishes, which can come after the click
        // returns, so the test polls for up to 10 s.
        Jobs.waitFor(crop::isFinishing, 10000);
        ShadowActivity shadow = shadowOf(crop);
        assertEquals(CropActivity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        byte[] png = Files.readAllBytes(new File(result.getStringExtra("cropp_path")).toPath());
        // Every PNG file starts with the byte 0x89 followed by the letters P, N, G.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        // Kept so the test can tell when the editor swaps in a new bitmap after receiving the
        // result.
        Bitmap shown = editorPhoto(editor);
        // The result is handed to the editor as if the crop screen had returned to it.
        shadowOf(editor).receiveResult(crop.getIntent(), shadow.getResultCode(), result);
        Jobs.waitFor(() -> editorPhoto(editor) != shown, 10000);
        // The expected bitmap is the right-hand 150 x 100 area of the photo. Every pixel must
        // match exactly, so the crop must not be scaled or recompressed lossily.
        assertSamePixels(Bitmap.createBitmap(photo, 50, 0, 150, 100), editorPhoto(editor));
    }

    /** The host's media scanner: the file gets a media uri whose content is the file. */
    @Implements(MediaScannerConnection.class)
    public static class HostMediaScanner {
        private static int next = 1;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // Each path gets a fresh id from the static counter, so URIs stay unique across
                // scans within one run.
                Uri uri = Uri.parse("content://media/external/images/media/" + next++);
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                        .registerInputStreamSupplier(uri, () -> {
                            try {
                                return new FileInputStream(path);
                            } catch (FileNotFoundException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
                // The callback runs at once on the calling thread.
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    /** Blocks of 50 x 50 pixels, each a bright colour unlike its neighbours'. */
    static Bitmap photo(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // For example, pixel (120, 60) gives 120/50 = 2 and 60/50 = 1, so the index is 2 +
                // 4 = 6 and the pixel takes COLOURS[6].
                photo.setPixel(x, y, COLOURS[(x / 50 + 4 * (y / 50)) % 8]);
            }
        }
        return photo;
    }

    /** The editor with the photo loaded, as the user sees it before choosing a tool. */
    static MainActivity editorWith(Bitmap photo) throws Exception {
        MainActivity editor = Jobs.openEditor(Jobs.picture(photo));
        // The drawable appears only once the editor has finished loading the picture, so the test
        // polls.
        Jobs.waitFor(() -> editorPhoto(editor) != null, 10000);
        return editor;
    }

    static Bitmap editorPhoto(MainActivity editor) {
        Drawable drawable = ((ImageView) editor.findViewById(R.id.img_main_fg)).getDrawable();
        // Returns null while the view has no drawable or has one that is not a bitmap; the waits
        // treat that as not loaded yet.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static CropActivity openCrop(MainActivity editor) {
        editor.findViewById(R.id.lay_main_crop).performClick();
        CropActivity crop = Jobs.open(editor, CropActivity.class);
        View view = crop.findViewById(R.id.cropImageView);
        // A centre pixel of 0 (fully transparent) means the photo has not yet been drawn into the
        // crop view.
        Jobs.waitFor(() -> shot(view).getPixel(view.getWidth() / 2, view.getHeight() / 2) != 0, 10000);
        return crop;
    }

    static Bitmap shot(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private static boolean bright(int pixel) {
        // Requires full alpha and some channel at 0xC0 or above; for example, an opaque grey with
        // every channel at 0x80 fails.
        return Color.alpha(pixel) == 255
                && Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel))) >= 0xC0;
    }

    /** The undimmed area on the middle row and column: {left, right, top, bottom}, right and bottom exclusive. */
    private static int[] frame(Bitmap shot) {
        // A -1 entry remains when no bright pixel is found on that line.
        int[] frame = {-1, -1, -1, -1};
        for (int x = 0; x < shot.getWidth(); x++) {
            if (bright(shot.getPixel(x, shot.getHeight() / 2))) {
                // The first bright x becomes left, and each later one moves right to x + 1. So
                // right is exclusive, and any gap inside counts as part of the frame.
                frame[0] = frame[0] < 0 ? x : frame[0];
                frame[1] = x + 1;
            }
        }
        // Same scan down the middle column for top and bottom.
        for (int y = 0; y < shot.getHeight(); y++) {
            if (bright(shot.getPixel(shot.getWidth() / 2, y))) {
                frame[2] = frame[2] < 0 ? y : frame[2];
                frame[3] = y + 1;
            }
        }
        return frame;
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // One down, ten evenly spaced moves 10 ms apart, then up at the target, so the view sees a
        // continuous drag. For example, from x 300 to 240 the moves go 294, 288 and so on down to
        // 240.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        Jobs.idle();
    }

    static void assertSamePixels(Bitmap expected, Bitmap actual) {
        // Sizes are compared first, so a mismatch reports the dimensions instead of failing on an
        // out-of-range pixel read.
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals("pixel " + x + "," + y, expected.getPixel(x, y), actual.getPixel(x, y));
            }
        }
    }
}
