/*
 * Robolectric tests that drive the photo editor's MainActivity with native graphics and check what
 * it draws by rendering views into bitmaps and reading single pixels. Each test opens a fresh
 * editor on a generated 100x100 photo, then reaches panels, dialogs and gestures through the
 * private helpers below. item opens a panel list and returns a bound row, drag and pinch feed
 * touch events through Jobs.touch, and screen and shot render after a short main-looper run. Work
 * that finishes later, such as image loads, dialogs and saves, is awaited with Jobs.waitFor before
 * any pixel is read, because the pixel checks depend on it.
 */
package com.valratro.fivexdesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.colorpicker.ColorPickerView;
import com.valratro.fivexdesigns.dialogs.TattooOpacityDialog;
import com.valratro.fivexdesigns.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

/** The editor's jobs from the launcher (home, Gallery, editor). The photo: left half blue, right half transparent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    private static final int HANDLE = 0xFFE53935; // a sticker's delete handle, shown in edit mode

    @Test
    public void openingShowsPhotoAndPanelsListAssetsAndMetaData() throws Exception {
        MainActivity editor = editor();
        Bitmap screen = screen(editor);
        // The photo is 100 px wide and shown 320 px wide, a scale of 3.2, so its blue columns 0 to
        // 49 cover screen x 0 to 160 and x 80 falls in them. The 320 px tall image is centred in
        // the 358 px frame, so row 179 is the middle.
        assertColor(Color.BLUE, screen, 80, 179);
        assertColor(Color.WHITE, screen, 240, 179);
        // Each row holds the panel's button id, its list id, the number of bundled assets, and the
        // file name the last row must point to.
        Object[][] panels = {{R.id.lay_main_tatoos, R.id.list_tatoos, 6, "tattoo_1.png"},
                {R.id.lay_main_sticker, R.id.list_sticker, 6, "sticker_1.png"},
                {R.id.lay_main_outline, R.id.list_outline, 4, "border_1.png"},
                {R.id.lay_main_bg_background, R.id.list_background, 4, "splash_bg_1.png"}};
        for (Object[] p : panels) {
            int assets = (int) p[2];
            // The list holds one row more than the bundled assets: with 6 tattoo assets it holds 7
            // rows. The extra row sits at index 6, which is the index fetched next.
            assertEquals(assets + 1, ((RecyclerView) editor.findViewById((int) p[1])).getAdapter().getItemCount());
            assertTrue(((String) item(editor, (int) p[0], (int) p[1], 0).getTag()).startsWith("assets://"));
            View last = item(editor, (int) p[0], (int) p[1], assets);
            assertEquals("http://127.0.0.1:8099/files/meta/" + p[3], last.getTag());
            ImageView image = last.findViewById(R.id.img_outline);
            // This passes only once the remote image has been fetched and set, so it fails when
            // the server does not answer within 10 s.
            Jobs.waitFor(() -> image.getDrawable() != null, 10000);
        }
    }

    @Test
    public void tattooDialogSetsOpacityTintsAndPlacesTheTattoo() throws Exception {
        MainActivity editor = editor();
        item(editor, R.id.lay_main_tatoos, R.id.list_tatoos, 0).performClick();
        TattooOpacityDialog dialog = dialog(TattooOpacityDialog.class);
        ImageView image = dialog.findViewById(R.id.mainimage);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(asset("Tattoos/tattoo_1.png")));
        View tattoo = dialog.findViewById(R.id.imglayout);
        int cx = tattoo.getWidth() / 2, cy = tattoo.getHeight() / 2; // the tattoo's black disc
        // Before any change the centre of the tattoo is fully opaque.
        assertEquals(255, Color.alpha(shot(tattoo).getPixel(cx, cy)));
        View slider = dialog.findViewById(R.id.seekbarbrightness);
        // A tap at the middle of the opacity slider should bring alpha near half of 255, which the
        // 90 to 170 window below allows for.
        drag(slider, slider.getWidth() / 2f, 20, slider.getWidth() / 2f, 20);
        int alpha = Color.alpha(shot(tattoo).getPixel(cx, cy));
        assertTrue("alpha " + alpha, alpha > 90 && alpha < 170);

        View line = dialog.findViewById(R.id.picker);
        // 11.5/15 of the width is the middle of the twelfth of fifteen equal widths, for example
        // 230 px on a 300 px line.
        drag(line, line.getWidth() * 11.5f / 15, 20, line.getWidth() * 11.5f / 15, 20); // the red cell
        int red = shot(tattoo).getPixel(cx, cy);
        assertTrue(Integer.toHexString(red), Color.red(red) > Color.green(red) + 50);
        // tinted once (half red over the black disc) at the opacity set
        assertEquals(Integer.toHexString(red), 0x80, Color.red(red), 12);
        // The tint must keep the opacity that was set before it, within 8.
        assertEquals(alpha, Color.alpha(red), 8);
        // Removing the tint should bring the disc back to near black.
        dialog.findViewById(R.id.imgremove).performClick();
        int plain = shot(tattoo).getPixel(cx, cy);
        assertTrue(Integer.toHexString(plain), Color.red(plain) < 40 && Color.green(plain) < 40);
        // The text-colour button opens the colour wheel, and the cyan picked there must replace
        // the removed red tint.
        dialog.findViewById(R.id.imgtextcolor).performClick();
        pickCyanAndOk();
        int cyan = shot(tattoo).getPixel(cx, cy);
        assertTrue(Integer.toHexString(cyan), Color.green(cyan) > Color.red(cyan) + 50);

        // OK closes the dialog and adds exactly one view to the sticker container, tinted with the
        // cyan still shown.
        dialog.findViewById(R.id.llokbutton).performClick();
        Jobs.idle();
        assertFalse(dialog.isShowing());
        ViewGroup stickers = editor.findViewById(R.id.mContentStickerView);
        assertEquals(1, stickers.getChildCount());
        // Point (170,179) lies near the centre of the 320 px frame, where the placed tattoo should
        // show its cyan, so green must beat red by more than 30.
        int placed = screen(editor).getPixel(170, 179);
        assertTrue(Integer.toHexString(placed), Color.green(placed) > Color.red(placed) + 30);

        // Cancel on a second tattoo must leave the container at one child.
        item(editor, R.id.lay_main_tatoos, R.id.list_tatoos, 1).performClick();
        TattooOpacityDialog second = dialog(TattooOpacityDialog.class);
        second.findViewById(R.id.llcancelbutton).performClick();
        Jobs.idle();
        assertFalse(second.isShowing());
        assertEquals(1, stickers.getChildCount());
    }

    @Test
    public void stickerMovesScalesRotatesDeletesAndTakesTheEditFrame() throws Exception {
        MainActivity editor = editor();
        View frame = editor.findViewById(R.id.frameMainLayout);
        addSticker(editor, 0, 1); // 160 px, centred at (160, 179)
        // (80,80) is the centre of the sticker asset, so this colour should appear at the
        // sticker's screen centre.
        int yellow = asset("Stickers/sticker_1.png").getPixel(80, 80);
        Bitmap screen = screen(editor);
        assertColor(yellow, screen, 160, 179);
        // The delete handle sits at the top-left corner, 80 px left and 80 px up from the centre
        // (160,179).
        assertHandle(true, screen, 80, 99);
        // Dragging from inside the sticker 60 px left moves its centre to (100,179) and its handle
        // to (20,99).
        drag(frame, 160, 179, 100, 179);
        screen = screen(editor);
        assertColor(yellow, screen, 100, 179);
        assertHandle(true, screen, 20, 99);
        // the bottom-right handle to straight below the centre: turns it 45 degrees, 1.25 times the size
        drag(frame, 180, 259, 100, 179 + 141);
        // The bottom-right handle at (180,259) is 113 px from the centre (100,179) at 45 degrees.
        // Its target (100,320) is 141 px away straight down, so the sticker turns 45 degrees and
        // scales by 141/113, about 1.25. The top-left handle, also 113 px out, moves to 141 px
        // straight up: (100, 179-141) = (100,38).
        assertHandle(true, screen(editor), 100, 38);

        // The new sticker is placed at the centre and takes the edit frame, so only its handle at
        // (80,99) is drawn.
        addSticker(editor, 1, 2);
        screen = screen(editor);
        assertHandle(true, screen, 80, 99);
        assertHandle(false, screen, 100, 38);
        // The second sticker spans x 80 to 240, so x 40 hits only the moved first sticker, and
        // that tap hands it the edit frame back.
        drag(frame, 40, 179, 40, 179); // a touch on the first sticker only
        screen = screen(editor);
        assertHandle(true, screen, 100, 38);
        assertHandle(false, screen, 80, 99);
        // A tap on the visible delete handle removes that sticker.
        drag(frame, 100, 38, 100, 38);
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.mContentStickerView)).getChildCount());
        assertHandle(false, screen(editor), 100, 38);
    }

    @Test
    public void outlineFramesThePhoto() throws Exception {
        MainActivity editor = editor();
        // Row 0 of the outline list is a bundled border, shown as the frame's foreground drawable.
        item(editor, R.id.lay_main_outline, R.id.list_outline, 0).performClick();
        Jobs.waitFor(() -> ((View) editor.findViewById(R.id.frameMainLayout)).getForeground() != null, 10000);
        Bitmap screen = screen(editor);
        Bitmap border = asset("Border/border_1.png");
        // The border's left edge is checked at the left edge of the screen and its top edge at the
        // top edge, while the photo in the middle stays blue.
        assertColor(border.getPixel(2, 100), screen, 3, 179);
        assertColor(border.getPixel(100, 2), screen, 160, 3);
        assertColor(Color.BLUE, screen, 80, 179);
    }

    @Test
    public void backgroundImageAndColourGoBehindThePhoto() throws Exception {
        MainActivity editor = editor();
        ImageView background = editor.findViewById(R.id.img_main_bg);
        item(editor, R.id.lay_main_bg_background, R.id.list_background, 0).performClick();
        Jobs.waitFor(() -> background.getDrawable() != null, 10000);
        Bitmap screen = screen(editor);
        // The right half of the photo is transparent, so the chosen background shows through
        // there.
        assertOrange(screen, 240, 179);
        assertColor(Color.BLUE, screen, 80, 179);

        ImageView photo = editor.findViewById(R.id.img_main_fg);
        // A colour may be applied by replacing either the background's or the photo's drawable, so
        // both are recorded and a change in either ends the wait.
        Object photoBefore = photo.getDrawable(), before = background.getDrawable();
        editor.findViewById(R.id.lay_main_bg_color).performClick();
        pickCyanAndOk();
        Jobs.waitFor(() -> background.getDrawable() != before || photo.getDrawable() != photoBefore, 10000);
        screen = screen(editor);
        assertColor(Color.BLUE, screen, 80, 179);
        // The cyan wheel dot, behind the transparent half, gives low red and high green.
        int colour = screen.getPixel(240, 179);
        assertTrue(Integer.toHexString(colour), Color.red(colour) < 160 && Color.green(colour) > 200);
    }

    @Test
    public void magicBrushPaintsUndoesClearsAndStops() throws Exception {
        MainActivity editor = editor();
        View frame = editor.findViewById(R.id.frameMainLayout);
        // The brush's stamp colour is read from its asset, so the stroke checks below compare
        // against the real image.
        int star = chooseRedStarBrush(editor);
        drag(frame, 30, 60, 130, 60);
        drag(frame, 30, 250, 130, 250);
        Bitmap screen = screen(editor);
        assertColor(star, screen, 30, 60);
        // Stamps fall at x = 30, 66 and 102, since 102 = 30 + 2 × 36.
        assertColor(star, screen, 102, 60); // stamped along the path, a brush width (36 px) apart
        assertColor(star, screen, 30, 250);
        // Undo removes only the newest stroke, the one at y = 250, and leaves the first.
        editor.findViewById(R.id.img_brush_undo).performClick();
        screen = screen(editor);
        assertColor(star, screen, 30, 60);
        assertColor(Color.BLUE, screen, 30, 250);
        // Delete clears every stroke that is left.
        editor.findViewById(R.id.img_brush_delete).performClick();
        assertColor(Color.BLUE, screen(editor), 30, 60);
        editor.findViewById(R.id.img_close_brush).performClick();
        drag(frame, 30, 100, 30, 140); // now it moves the photo down, and paints nothing
        screen = screen(editor);
        assertColor(Color.BLUE, screen, 30, 100);
        assertColor(Color.BLUE, screen, 30, 120);
    }

    @Test
    public void flipRotateDragAndPinchThePhoto() throws Exception {
        MainActivity editor = editor();
        View frame = editor.findViewById(R.id.frameMainLayout);
        // Flip mirrors the photo left to right, so blue moves to the right half.
        editor.findViewById(R.id.lay_main_flip).performClick();
        Bitmap screen = screen(editor);
        assertColor(Color.WHITE, screen, 80, 179);
        assertColor(Color.BLUE, screen, 240, 179);
        // After the flip blue is on the right; rotate turns it to the bottom and white to the top,
        // a quarter turn clockwise.
        editor.findViewById(R.id.lay_main_rotate_image).performClick();
        screen = screen(editor);
        assertColor(Color.WHITE, screen, 160, 60);
        assertColor(Color.BLUE, screen, 160, 300);
        // A 100 px drag left moves the photo to x -100 to 220, so x 260 and 300 fall outside it
        // and show white.
        drag(frame, 160, 300, 60, 300);
        screen = screen(editor);
        assertColor(Color.WHITE, screen, 260, 300);
        assertColor(Color.BLUE, screen, 100, 300);
        assertColor(Color.WHITE, screen, 300, 250);
        // The fingers start 80 px apart (60 to 140) and end 160 px apart (20 to 180), a ratio of
        // 2. The scaled photo grows back over x 300.
        pinch(frame, new float[]{60, 250, 140, 250}, new float[]{20, 250, 180, 250}); // twice the size
        assertColor(Color.BLUE, screen(editor), 300, 250);
    }

    @Test
    public void changeImageReplacesThePhoto() throws Exception {
        MainActivity editor = editor();
        ImageView photo = editor.findViewById(R.id.img_main_fg);
        Object before = photo.getDrawable();
        editor.findViewById(R.id.lay_main_change_image).performClick();
        // getNextStartedActivityForResult removes the recorded start, and receiveResult then
        // answers that same request.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Bitmap green = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // The 60x60 all-green picture is written to a file and returned as the picked content's
        // Uri, so the whole width turns green.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Jobs.picture(green))));
        Jobs.waitFor(() -> photo.getDrawable() != before, 10000);
        Bitmap screen = screen(editor);
        assertColor(Color.GREEN, screen, 80, 179);
        assertColor(Color.GREEN, screen, 240, 179);
    }

    @Test
    public void saveWritesEverythingAndBackAsksSaveOrDiscard() throws Exception {
        MainActivity editor = editor();
        View frame = editor.findViewById(R.id.frameMainLayout);
        ImageView background = editor.findViewById(R.id.img_main_bg);
        item(editor, R.id.lay_main_bg_background, R.id.list_background, 0).performClick();
        Jobs.waitFor(() -> background.getDrawable() != null, 10000);
        addSticker(editor, 0, 1);
        int star = chooseRedStarBrush(editor);
        drag(frame, 30, 60, 130, 60);
        item(editor, R.id.lay_main_outline, R.id.list_outline, 0).performClick();
        Jobs.waitFor(() -> frame.getForeground() != null, 10000);

        // Background, sticker, brush stroke and outline are all set before saving, so the file
        // must contain each of them.
        editor.findViewById(R.id.imagesave).performClick();
        File saved = savedFile(editor);
        // The picture is handed to ShareActivity, and the path it carries must sit in the app's
        // storage directory.
        assertEquals(new File(AppUtils.getStorageDir(editor, false)), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".png"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // (240,300) is inside the photo's transparent right half, so the background must be baked
        // in there.
        assertOrange(picture, 240, 300);
        assertColor(Color.BLUE, picture, 60, 250);
        assertColor(star, picture, 30, 60);
        assertColor(asset("Stickers/sticker_1.png").getPixel(80, 80), picture, 160, 179);
        assertColor(asset("Border/border_1.png").getPixel(2, 100), picture, 3, 179);
        // The edit frame around the sticker must not be drawn into the saved picture.
        assertHandle(false, picture, 80, 99);

        // The flip leaves unsaved changes, so Back asks whether to save. The positive button saves
        // and starts ShareActivity again, while the negative button finishes the editor.
        editor.findViewById(R.id.lay_main_flip).performClick();
        editor.onBackPressed();
        dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(savedFile(editor).exists());
        editor.findViewById(R.id.lay_main_flip).performClick();
        editor.onBackPressed();
        dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.idle();
        assertTrue(editor.isFinishing());
    }

    /**
     * Builds the 100x100 photo, opens the editor on it and waits up to 20 s for the photo to show.
     */
    private static MainActivity editor() throws Exception {
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Only the left 50 columns are painted; the rest stay as a new ARGB_8888 bitmap starts,
        // fully transparent.
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 50; x++) {
                photo.setPixel(x, y, Color.BLUE);
            }
        }
        MainActivity editor = Jobs.openEditor(Jobs.picture(photo));
        ImageView fg = editor.findViewById(R.id.img_main_fg);
        Jobs.waitFor(() -> fg.getDrawable() != null, 20000); // shown 320 px wide in the 320x358 frame
        return editor;
    }

    /**
     * Waits for the editor to start ShareActivity and returns the file named by its image_uri
     * extra. The peek leaves the start queued, and the get then consumes it, so each call needs a
     * new start.
     */
    private static File savedFile(Activity editor) {
        Jobs.waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null, 10000);
        Intent share = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return new File(share.getStringExtra("image_uri"));
    }

    /**
     * Returns the row view at position in a panel's list, clicking the panel button only while the
     * list is hidden, so a panel already open is left as it is.
     */
    private static View item(MainActivity editor, int button, int listId, int position) {
        RecyclerView list = editor.findViewById(listId);
        if (!list.isShown()) {
            editor.findViewById(button).performClick();
        }
        Jobs.idle();
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is
        // scrolled there and idled before the lookup.
        list.scrollToPosition(position);
        Jobs.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * count is the number of stickers expected after the click, so callers pass 1 for the first
     * sticker and 2 for the second.
     */
    private static void addSticker(MainActivity editor, int position, int count) {
        ViewGroup stickers = editor.findViewById(R.id.mContentStickerView);
        item(editor, R.id.lay_main_sticker, R.id.list_sticker, position).performClick();
        Jobs.waitFor(() -> stickers.getChildCount() == count, 10000);
    }

    /**
     * Picks brush row 8 and returns the colour at pixel (32,32) of its asset.
     */
    private static int chooseRedStarBrush(MainActivity editor) throws Exception {
        item(editor, R.id.lay_main_magic_brush, R.id.list_brush, 8).performClick();
        // Runs 600 ms of main-looper time so that work the pick queued with a delay has run before
        // any stroke.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return asset("MagicBrush/brush_a.png").getPixel(32, 32);
    }

    /** Touches the colour wheel's leftmost dot (cyan), then OK. */
    private static void pickCyanAndOk() {
        AlertDialog wheel = dialog(AlertDialog.class);
        ColorPickerView picker = Jobs.find(wheel.getWindow().getDecorView(), ColorPickerView.class);
        drag(picker, 2, picker.getHeight() / 2f, 2, picker.getHeight() / 2f);
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
    }

    /**
     * Waits for a dialog of the type, then lets its window lay out so that its views have sizes
     * before they are used.
     */
    private static <T extends Dialog> T dialog(Class<T> type) {
        Jobs.waitFor(() -> showing(type) != null, 10000);
        settle();
        return showing(type);
    }

    /**
     * Returns the last matching dialog in the shown list that is still on screen, or null when
     * there is none.
     */
    private static <T extends Dialog> T showing(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                found = type.cast(d);
            }
        }
        return found;
    }

    /**
     * Decodes a bundled asset, the reference image for the pixel checks.
     */
    private static Bitmap asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    // runs the next frames (layout of new windows)
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Renders the editing frame, which holds the photo, background, stickers, strokes and outline.
     */
    private static Bitmap screen(MainActivity editor) {
        return shot(editor.findViewById(R.id.frameMainLayout));
    }

    /**
     * settle runs first so pending layout and drawing are done. A view with zero width or height
     * makes createBitmap throw.
     */
    private static Bitmap shot(View view) {
        settle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A one-finger drag. When the start and end points are equal it is a tap.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        Jobs.touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // A move at the start point comes before the move to the end, so the whole distance
        // arrives as one later move.
        Jobs.touch(view, MotionEvent.ACTION_MOVE, x0, y0);
        Jobs.touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        Jobs.touch(view, MotionEvent.ACTION_UP, x1, y1);
        Jobs.idle();
    }

    /**
     * from and to hold both fingers as x0, y0, x1, y1. The second finger goes down after the first
     * and up before it.
     */
    private static void pinch(View view, float[] from, float[] to) {
        // Puts pointer index 1 into the action's pointer-index bits, so the down and up refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        Jobs.touch(view, MotionEvent.ACTION_DOWN, from[0], from[1]);
        Jobs.touch(view, MotionEvent.ACTION_POINTER_DOWN | second, from);
        Jobs.touch(view, MotionEvent.ACTION_MOVE, from);
        Jobs.touch(view, MotionEvent.ACTION_MOVE, to);
        Jobs.touch(view, MotionEvent.ACTION_POINTER_UP | second, to);
        Jobs.touch(view, MotionEvent.ACTION_UP, to[0], to[1]);
        Jobs.idle();
    }

    /**
     * Alpha is ignored, and the sum of the red, green and blue differences must stay under 40. For
     * example, (10,10,240) against blue (0,0,255) gives 10+10+15 = 35 and passes.
     */
    private static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        int diff = Math.abs(Color.red(actual) - Color.red(expected)) + Math.abs(Color.green(actual) - Color.green(expected))
                + Math.abs(Color.blue(actual) - Color.blue(expected));
        assertTrue("at " + x + "," + y + ": " + Integer.toHexString(actual) + " not " + Integer.toHexString(expected),
                diff < 40);
    }

    /**
     * Accepts any colour with strong red and weaker green and blue.
     */
    private static void assertOrange(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 200 && Color.blue(c) < 160);
    }

    /**
     * Samples 9 px below the given point. Shown uses the tolerant colour check, while hidden only
     * requires that the exact colour value is not the handle colour.
     */
    private static void assertHandle(boolean shown, Bitmap bitmap, int x, int y) {
        if (shown) {
            assertColor(HANDLE, bitmap, x, y + 9);
        } else {
            assertNotEquals(HANDLE, bitmap.getPixel(x, y + 9));
        }
    }
}
