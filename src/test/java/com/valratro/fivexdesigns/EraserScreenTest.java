/*
 * Robolectric tests that drive the eraser screen with touches, the way a user would. open() loads
 * a photo into the editor, opens the eraser from it, and keeps a copy of the first picture shown
 * in before. stroke() and touch() send MotionEvents at window coordinates and draw a frame after
 * each event, so the view renders in step with the input. picture() reads the live bitmap, and
 * assertErased/assertKept check its alpha or its pixels against before. Each test must call open()
 * first, because every helper reads eraser and before.
 */
package com.valratro.fivexdesigns;

import static com.valratro.fivexdesigns.CropScreenTest.editorPhoto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.fivex.tattoo.banane.wala.apps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Native graphics mode gives the drawn frames and bitmaps real pixel values, and every pixel
 * assertion here depends on them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CropScreenTest.HostMediaScanner.class)
public class EraserScreenTest {

    /**
     * Set by open(); each test replaces it with a freshly opened screen.
     */
    private EraserActivity eraser;
    /**
     * Kept as a copy, so later strokes on the live bitmap do not change it.
     */
    private Bitmap before;

    @Test
    public void strokeErasesAtOffsetPointAndSlidersSetOffsetAndWidth() throws Exception {
        open();
        eraser.findViewById(R.id.lay_main_manual_erase).performClick();
        stroke(60, 250, 260); // default offset 200 above the finger, width 30
        for (int x = 60; x <= 260; x += 10) {
            // The stroke is at finger row 250 and erases row 250 - 200 = 50. The checked band
            // 38..62 stays inside the 30-wide brush, while rows 30 and 70, 20 away, must keep
            // their pixels.
            assertErased(x, 50, 38, 62);
            assertKept(x, 30);
            assertKept(x, 70);
            // The finger's own row is left untouched, which shows the erase point is offset.
            assertKept(x, 250);
        }
        // Column 40 lies 20 pixels left of the stroke's start at 60, farther than half the brush
        // width.
        assertKept(40, 50);

        eraser.findViewById(R.id.lay_main_setting_eraser).performClick();
        // The settings button reveals the layout that holds the offset and width sliders.
        assertEquals(View.VISIBLE, eraser.findViewById(R.id.layout_restore).getVisibility());
        ((SeekBar) eraser.findViewById(R.id.seek_bar_offset_restore)).setProgress(300); // no offset
        ((SeekBar) eraser.findViewById(R.id.seek_bar_radius_restore)).setProgress(0); // width 10
        // Idles and draws a frame so the slider changes take hold before the next stroke starts.
        frame();
        stroke(60, 150, 260);
        for (int x = 60; x <= 260; x += 10) {
            // With no offset the stroke erases its own row 150. The 10-wide brush covers 147..153,
            // and rows 8 away stay intact.
            assertErased(x, 150, 147, 153);
            assertKept(x, 142);
            assertKept(x, 158);
        }
    }

    @Test
    public void restoreStrokeBringsOriginalPixelsBack() throws Exception {
        open();
        eraser.findViewById(R.id.lay_main_manual_erase).performClick();
        stroke(60, 250, 260);
        eraser.findViewById(R.id.lay_main_restore_eraser).performClick();
        stroke(120, 250, 200);
        // The erase covers x 60..260 and the restore covers 120..200. Columns 100..120 and
        // 200..220 are left unchecked as room for the brush's width at the restore stroke's ends.
        for (int x = 60; x <= 260; x += 2) {
            for (int y = 38; y <= 62; y += 2) {
                if (x >= 120 && x <= 200) {
                    assertKept(x, y);
                } else if (x <= 100 || x >= 220) {
                    assertEquals(x + "," + y, 0, Color.alpha(picture().getPixel(x, y)));
                }
            }
        }
    }

    @Test
    public void zoomDragsAndPinchesThePictureWithoutErasing() throws Exception {
        open();
        eraser.findViewById(R.id.lay_main_zoom_eraser).performClick();
        View area = eraser.findViewById(R.id.main_rel);
        int[] at = new int[2];
        area.getLocationInWindow(at);
        Bitmap start = frame();
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        // Five moves in steps of (10, 5) go from (100,150) to (140,170), a drag of 40 right and 20
        // down.
        for (int i = 0; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, 100 + 10 * i, 150 + 5 * i);
        }
        touch(MotionEvent.ACTION_UP, 140, 170);
        Bitmap dragged = frame();
        // the picture's centre, now 40 right and 20 down; two fingers spread from 60 to 120 apart around it
        float cx = at[0] + area.getWidth() / 2f + 40;
        float cy = at[1] + area.getHeight() / 2f + 20;
        touch(MotionEvent.ACTION_DOWN, cx - 30, cy);
        // The pointer index 1, shifted into the action bits, marks this event as the second finger
        // going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 30, cy, cx + 30, cy);
        for (int i = 0; i <= 6; i++) {
            // Each step widens the finger gap by 10. After 6 steps the gap is 60 + 60 = 120, twice
            // the start, so the scale doubles.
            touch(MotionEvent.ACTION_MOVE, cx - 30 - 5 * i, cy, cx + 30 + 5 * i, cy);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 60, cy, cx + 60, cy);
        touch(MotionEvent.ACTION_UP, cx - 60, cy);
        Bitmap pinched = frame();

        // picture points whose moved places lie in other blocks of colour
        for (int[] p : new int[][]{{64, 100}, {130, 70}, {190, 150}, {150, 200}}) {
            int x = at[0] + p[0];
            int y = at[1] + p[1];
            assertEquals("moved", start.getPixel(x, y), dragged.getPixel(x + 40, y + 20));
            // scaled twice about the centre
            assertEquals("scaled", dragged.getPixel(x + 40, y + 20),
                    pinched.getPixel(Math.round(cx + 2 * (x + 40 - cx)), Math.round(cy + 2 * (y + 20 - cy))));
        }
        // Zooming only moves the view, so the bitmap must still equal the one first shown.
        CropScreenTest.assertSamePixels(before, picture());
    }

    @Test
    public void undoTakesBackLastStrokeAndRedoPutsItBack() throws Exception {
        open();
        View undo = eraser.findViewById(R.id.lay_main_undo_eraser);
        View redo = eraser.findViewById(R.id.lay_main_redo_eraser);
        // With no history yet, both buttons start disabled.
        assertFalse(undo.isEnabled());
        assertFalse(redo.isEnabled());
        eraser.findViewById(R.id.lay_main_manual_erase).performClick();
        stroke(60, 250, 260);
        // Copied because undo and redo rewrite the live bitmap.
        Bitmap erased = picture().copy(Bitmap.Config.ARGB_8888, false);
        assertErased(100, 50, 45, 55);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // Undo and redo run behind a progress dialog, so the check waits for it to close.
        clickAndWait(undo);
        CropScreenTest.assertSamePixels(before, picture());
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        clickAndWait(redo); // the stroke again: its edges, drawn once now, may be less faded
        assertErased(100, 50, 40, 60);
        for (int y = 0; y < erased.getHeight(); y++) {
            for (int x = 0; x < erased.getWidth(); x++) {
                // Only fully opaque pixels are compared exactly. Faded edge pixels can differ
                // after the redo, as the comment on the redo click notes.
                if (Color.alpha(erased.getPixel(x, y)) == 255) {
                    assertEquals(x + "," + y, erased.getPixel(x, y), picture().getPixel(x, y));
                }
            }
        }
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void applyGivesEditorThePhotoWithErasedPixelsTransparent() throws Exception {
        MainActivity editor = open();
        eraser.findViewById(R.id.lay_main_manual_erase).performClick();
        stroke(60, 250, 260);
        Bitmap erased = picture().copy(Bitmap.Config.ARGB_8888, false);
        // the erased picture goes to the app's own files, which need no storage permission
        shadowOf(eraser.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        eraser.findViewById(R.id.img_applay).performClick();
        // Apply works in the background and then finishes the activity; the test waits up to 10 s.
        Jobs.waitFor(eraser::isFinishing, 10000);
        ShadowActivity shadow = shadowOf(eraser);
        assertEquals(EraserActivity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        byte[] png = Files.readAllBytes(new File(result.getStringExtra("erase_path")).toPath());
        // These are the first four bytes of the standard PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        Bitmap shown = editorPhoto(editor);
        // Hands the eraser's result to the editor, as if the eraser had returned to it.
        shadowOf(editor).receiveResult(eraser.getIntent(), shadow.getResultCode(), result);
        // The editor swaps in a new bitmap object, so the check compares references until it
        // changes.
        Jobs.waitFor(() -> editorPhoto(editor) != shown, 10000);
        Bitmap photo = editorPhoto(editor);
        assertEquals(erased.getWidth(), photo.getWidth());
        assertEquals(erased.getHeight(), photo.getHeight());
        assertEquals(0, Color.alpha(photo.getPixel(100, 50)));
        for (int y = 0; y < erased.getHeight(); y++) {
            for (int x = 0; x < erased.getWidth(); x++) {
                int alpha = Color.alpha(erased.getPixel(x, y));
                // Alpha must match everywhere. Colour is compared only where the pixel is fully
                // opaque.
                assertEquals(x + "," + y, alpha, Color.alpha(photo.getPixel(x, y)));
                if (alpha == 255) {
                    assertEquals(x + "," + y, erased.getPixel(x, y), photo.getPixel(x, y));
                }
            }
        }
    }

    /** Editor with the photo, Eraser: the screen with the picture loaded (the picture as first shown kept in before). */
    private MainActivity open() throws Exception {
        MainActivity editor = CropScreenTest.editorWith(CropScreenTest.photo(200, 180));
        editor.findViewById(R.id.lay_main_eraser).performClick();
        eraser = Jobs.open(editor, EraserActivity.class);
        // The picture loads asynchronously; picture() stays null until its view is added.
        Jobs.waitFor(() -> picture() != null, 5000);
        before = picture().copy(Bitmap.Config.ARGB_8888, false);
        return editor;
    }

    /** The picture the eraser shows. */
    private Bitmap picture() {
        ViewGroup area = eraser.findViewById(R.id.main_rel);
        // The picture's ImageView is the area's second child, and it is missing until loading
        // ends.
        if (area.getChildCount() < 2) {
            return null;
        }
        return ((BitmapDrawable) ((ImageView) area.getChildAt(1)).getDrawable()).getBitmap();
    }

    /** The display shows a frame: the window is drawn. */
    private Bitmap frame() {
        Jobs.idle();
        View decor = eraser.getWindow().getDecorView();
        // Draws the whole decor view into a bitmap the size of the window, which also runs every
        // view's drawing.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        return shot;
    }

    /** One finger or two, at window coordinates, then a frame. */
    private void touch(int action, float... xy) {
        Jobs.touch(eraser.getWindow().getDecorView(), action, xy);
        frame();
    }

    /** A finger stroke along the picture's row y from x0 to x1. */
    private void stroke(int x0, int y, int x1) {
        int[] at = new int[2];
        ((ViewGroup) eraser.findViewById(R.id.main_rel)).getChildAt(1).getLocationInWindow(at);
        touch(MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y);
        // Ten moves, each a tenth of the way. From 60 to 260 that is steps of 20 pixels.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, at[0] + x0 + (x1 - x0) * i / 10f, at[1] + y);
        }
        touch(MotionEvent.ACTION_UP, at[0] + x1, at[1] + y);
    }

    private void clickAndWait(View button) {
        button.performClick();
        // The latest dialog is taken to be the progress dialog the click just opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        Jobs.waitFor(() -> !progress.isShowing(), 5000);
        frame();
    }

    private void assertErased(int x, int y, int fromY, int toY) {
        for (int yy = fromY; yy <= toY; yy++) {
            // Checks every row from fromY to toY inclusive for alpha 0.
            assertEquals(x + "," + yy, 0, Color.alpha(picture().getPixel(x, yy)));
        }
    }

    private void assertKept(int x, int y) {
        // Needs the full ARGB value to equal the one captured at open.
        assertEquals(x + "," + y, before.getPixel(x, y), picture().getPixel(x, y));
    }
}
