/*
 * Checks the text screen started from the editor. Each test opens the editor on a 200x200 blue
 * photo, taps Text, and builds TextActivity from the intent the editor started. The editor and
 * that intent are kept in fields so results can be delivered back. Views are compared by drawing
 * them with CropScreenTest.shot, either pixel for pixel or by the colours of the sample's letter
 * pixels. Tests cover the edit dialog round trip, fonts, the colour wheel, texture, styles, the
 * size slider, apply turning the sample into a sticker on the photo, and back.
 */
package com.valratro.fivexdesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.colorpicker.ColorPickerView;
import com.valratro.fivexdesigns.sticker.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextScreenTest {

    /**
     * Set by openTextScreen; tests later deliver the text screen's result to it and look for a
     * sticker in it.
     */
    private MainActivity editor;
    /**
     * The result must be delivered under the same intent the editor started. Jobs.open consumes
     * the queued intent, so it is peeked and kept first.
     */
    private Intent textIntent;

    /** Editor with a blue photo, its Text button: the text screen opens. */
    private TextActivity openTextScreen() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        editor = Jobs.openEditor(Jobs.picture(photo));
        editor.findViewById(R.id.lay_main_add_text).performClick();
        // peek leaves the intent queued so Jobs.open can take it next.
        textIntent = shadowOf(editor).peekNextStartedActivityForResult().intent;
        TextActivity text = Jobs.open(editor, TextActivity.class);
        Jobs.idle();
        return text;
    }

    private static TextView sample(Activity text) {
        return text.findViewById(R.id.txt_demo_view);
    }

    private static boolean same(Bitmap a, Bitmap b) {
        // True only when the sizes match and every pixel matches.
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.sameAs(b);
    }

    /** Pixels of the sample's letters (opaque enough), as colours. */
    private static int[] letterPixels(TextView sample) {
        Bitmap bitmap = CropScreenTest.shot(sample);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Keeps pixels with alpha above 0x70 (112 of 255), dropping the background and faint edge
        // pixels so only the letter strokes remain.
        return Arrays.stream(pixels).filter(p -> Color.alpha(p) > 0x70).toArray();
    }

    /** The edit dialog's screen started from the text screen, with what the user did in it handed back. */
    private static EditTextDialogActivity editDialog(TextActivity text) {
        text.findViewById(R.id.lay_main_add_edit_text).performClick();
        return Jobs.open(text, EditTextDialogActivity.class);
    }

    private static void handBack(TextActivity text, EditTextDialogActivity edit) {
        Jobs.idle();
        // The dialog's screen must have finished after the button tap, or there is no result to
        // hand back.
        assertTrue(edit.isFinishing());
        // Delivers that screen's result code and intent to the text screen under the intent that
        // started it, as the framework would after finish.
        shadowOf(text).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Jobs.idle();
    }

    /** The dialog on top, passing over the ads' "please wait". */
    private static AlertDialog alert() {
        // Walks the shown dialogs from newest to oldest and returns the first AlertDialog. If none
        // is an AlertDialog, the index drops below zero and get throws.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; ; i--) {
            if (ShadowDialog.getShownDialogs().get(i) instanceof AlertDialog) {
                return (AlertDialog) ShadowDialog.getShownDialogs().get(i);
            }
        }
    }

    @Test
    public void editTextOkReturnsTypedTextCancelKeepsIt() throws Exception {
        TextActivity text = openTextScreen();
        EditTextDialogActivity edit = editDialog(text);
        AlertDialog dialog = alert();
        EditText field = dialog.findViewById(R.id.edt_comment);
        // The field starts with the sample's current text: Text the first time, and the typed
        // value in the second round.
        assertEquals("Text", field.getText().toString());
        field.setText("Hello ink");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        handBack(text, edit);
        assertEquals("Hello ink", sample(text).getText().toString());

        edit = editDialog(text);
        dialog = alert();
        field = dialog.findViewById(R.id.edt_comment);
        assertEquals("Hello ink", field.getText().toString());
        field.setText("dropped");
        // Negative discards the edited field, so the sample keeps the earlier text.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        handBack(text, edit);
        assertEquals("Hello ink", sample(text).getText().toString());
    }

    @Test
    public void fontListShowsEachFontAndTapSetsIt() throws Exception {
        TextActivity text = openTextScreen();
        text.findViewById(R.id.lay_main_font_face).performClick();
        Jobs.idle();
        assertEquals(View.VISIBLE, text.findViewById(R.id.layout_fontface).getVisibility());
        RecyclerView list = text.findViewById(R.id.list_font_face);
        String[] fonts = text.getAssets().list("Fonts");
        // Expects exactly four font assets. Each row's tag must be the file name at the same
        // index, in the order AssetManager.list returns them.
        assertEquals(4, fonts.length);
        for (int i = 0; i < fonts.length; i++) {
            // RecyclerView binds only rows on screen, so each position is scrolled to before its
            // view holder is read.
            list.scrollToPosition(i);
            Jobs.idle();
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(fonts[i], item.getTag());
            TextView face = item.findViewById(R.id.txt_font_face);
            assertEquals("Abc", face.getText().toString());
            // Each row's Abc preview must match the same view redrawn with that asset's typeface.
            assertTrue(same(CropScreenTest.shot(face), rendered(face, Typeface.createFromAsset(text.getAssets(), "Fonts/" + fonts[i]))));
        }
        Bitmap before = CropScreenTest.shot(sample(text));
        // Tapping the last font must change the sample and make it match a redraw with that
        // typeface.
        View item = list.findViewHolderForAdapterPosition(fonts.length - 1).itemView;
        item.performClick();
        Jobs.idle();
        Typeface chosen = Typeface.createFromAsset(text.getAssets(), "Fonts/" + fonts[fonts.length - 1]);
        Bitmap after = CropScreenTest.shot(sample(text));
        assertFalse(same(before, after));
        assertTrue(same(after, rendered(sample(text), chosen)));
    }

    /** The view drawn again with the given typeface (then put back). */
    private static Bitmap rendered(TextView view, Typeface typeface) {
        // Measures and lays out at the view's current size and position, so the redraw differs
        // only in typeface; the view's own typeface is put back after the shot.
        Typeface own = view.getTypeface();
        view.setTypeface(typeface);
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        Bitmap bitmap = CropScreenTest.shot(view);
        view.setTypeface(own);
        return bitmap;
    }

    @Test
    public void colourWheelOkPaintsTheText() throws Exception {
        TextActivity text = openTextScreen();
        text.findViewById(R.id.lay_main_font_color).performClick();
        Jobs.idle();
        AlertDialog dialog = alert();
        ColorPickerView wheel = Jobs.find(dialog.getWindow().getDecorView(), ColorPickerView.class);
        Bitmap wheelShot = CropScreenTest.shot(wheel);
        // a saturated dot on the wheel's middle row, right side: tap its middle
        int y = wheel.getHeight() / 2, x = wheel.getWidth() - 1;
        // Scans left from the right edge to the first pixel with saturation of at least 0.5, then
        // on across the dot to its left edge. For example, a dot spanning x = 150..170 gives end
        // 170, x 149 and tapX 159.
        while (x > 0 && saturation(wheelShot.getPixel(x, y)) < 0.5f) {
            x--;
        }
        int end = x;
        while (x > 0 && saturation(wheelShot.getPixel(x, y)) >= 0.5f) {
            x--;
        }
        int tapX = (x + end) / 2;
        int picked = wheelShot.getPixel(tapX, y);
        // The pixel under the tap must itself be saturated, so the wheel reports a real colour.
        assertTrue(saturation(picked) > 0.5f);
        // A down and an up at the same point pick the colour under the tap; OK then applies it to
        // the sample.
        touch(wheel, MotionEvent.ACTION_DOWN, tapX, y);
        touch(wheel, MotionEvent.ACTION_UP, tapX, y);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        int[] letters = letterPixels(sample(text));
        assertTrue(letters.length > 50);
        for (int p : letters) {
            // Every letter pixel must match the picked colour within 4 in each channel.
            assertEquals(Color.red(picked), Color.red(p), 4);
            assertEquals(Color.green(picked), Color.green(p), 4);
            assertEquals(Color.blue(picked), Color.blue(p), 4);
        }
    }

    private static float saturation(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Pixels that are not fully opaque count as unsaturated, so transparent background and
        // soft edges never end a scan.
        return Color.alpha(color) == 255 ? hsv[1] : 0;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event in the view's coordinates, with equal down and event times,
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void textureFillsTheLetters() throws Exception {
        TextActivity text = openTextScreen();
        text.findViewById(R.id.lay_main_font_texture).performClick();
        Jobs.idle();
        assertEquals(View.VISIBLE, text.findViewById(R.id.layout_texture).getVisibility());
        RecyclerView list = text.findViewById(R.id.list_texture);
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("assets://Texture/texture_1.png", item.getTag());
        item.performClick();
        // Texturing finishes later, so the wait ends once the first letter pixel is no longer
        // opaque black.
        Jobs.waitFor(() -> letterPixels(sample(text))[0] != Color.BLACK, 10000);
        Jobs.idle();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.toString(), shown.isShowing()); // the progress view is gone
        }
        Bitmap texture = BitmapFactory.decodeStream(text.getAssets().open("Texture/texture_1.png"));
        int[] colours = new int[texture.getWidth() * texture.getHeight()];
        texture.getPixels(colours, 0, texture.getWidth(), 0, 0, texture.getWidth(), texture.getHeight());
        int[] letters = letterPixels(sample(text));
        assertTrue(letters.length > 50);
        for (int p : letters) {
            // Each letter pixel is made opaque and passes if any texture pixel is within 7 in
            // every channel; close ignores alpha.
            int opaque = p | 0xFF000000;
            assertTrue(Integer.toHexString(p), Arrays.stream(colours).anyMatch(c -> close(c, opaque)));
        }
    }

    private static boolean close(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 8 && Math.abs(Color.green(a) - Color.green(b)) < 8
                && Math.abs(Color.blue(a) - Color.blue(b)) < 8;
    }

    @Test
    public void eachStyleAppliesToTheSample() throws Exception {
        TextActivity text = openTextScreen();
        Bitmap plain = CropScreenTest.shot(sample(text));
        // The order is Bold, Italic, Bold Italic, then Normal, so the last round checks that
        // Normal restores the plain drawing. Each list position equals the Typeface style
        // constant: 0 normal, 1 bold, 2 italic, 3 bold italic.
        int[] order = {1, 2, 3, 0};
        for (int position : order) {
            text.findViewById(R.id.lay_main_font_style).performClick();
            Jobs.idle();
            AlertDialog dialog = alert();
            ListView items = dialog.getListView();
            assertEquals(Arrays.asList("Normal", "Bold", "Italic", "Bold Italic"),
                    Arrays.asList(text.getResources().getStringArray(R.array.FontStyle)));
            assertEquals(4, items.getAdapter().getCount());
            items.performItemClick(items.getChildAt(position), position, position);
            Jobs.idle();
            assertEquals(position, sample(text).getTypeface().getStyle());
            // Only Normal may draw identically to the starting shot.
            assertEquals(position == 0, same(plain, CropScreenTest.shot(sample(text))));
        }
    }

    @Test
    public void sliderSetsTextSize() throws Exception {
        TextActivity text = openTextScreen();
        SeekBar slider = text.findViewById(R.id.seek_bar_text_size);
        int height = sample(text).getHeight();
        // The middle of the track: left padding plus half the width inside the paddings. A tap
        // here must set progress 50.
        float middle = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, middle, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, middle, slider.getHeight() / 2f);
        Jobs.idle();
        assertEquals(50, slider.getProgress());
        float sp = text.getResources().getDisplayMetrics().scaledDensity;
        // Progress is applied in sp: 50 times scaledDensity pixels, for example 100 px at
        // scaledDensity 2.
        assertEquals(50 * sp, sample(text).getTextSize(), 0.01);
        assertTrue(sample(text).getHeight() > height);
    }

    @Test
    public void applyPutsTheSampleOnThePhotoAsSticker() throws Exception {
        TextActivity text = openTextScreen();
        // The frame holding the sample is drawn before apply, and the saved PNG must match it
        // pixel for pixel.
        Bitmap sampleShot = CropScreenTest.shot(text.findViewById(R.id.frm_txt_view_layout));
        text.findViewById(R.id.img_applay).performClick();
        Jobs.idle();
        assertTrue(text.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        // The result intent carries the saved PNG's file path as text_path.
        String path = shadowOf(text).getResultIntent().getStringExtra("text_path");
        Bitmap png = BitmapFactory.decodeFile(path);
        assertNotNull(png);
        assertTrue(new File(path).getName().endsWith(".png"));
        assertTrue(same(sampleShot, png));

        ViewGroup stickers = editor.findViewById(R.id.mContentStickerView);
        // No sticker exists in the editor until the result reaches it.
        assertEquals(null, Jobs.find(stickers, StickerView.class));
        shadowOf(editor).receiveResult(textIntent, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
        Jobs.idle();
        StickerView sticker = Jobs.find(stickers, StickerView.class);
        assertNotNull(sticker);
        Bitmap onPhoto = CropScreenTest.shot(sticker);
        // Counts opaque black pixels in the sticker's drawing. More than 20 shows that the
        // sample's black letters reached the photo.
        int black = 0;
        for (int x = 0; x < onPhoto.getWidth(); x++) {
            for (int y = 0; y < onPhoto.getHeight(); y++) {
                if (onPhoto.getPixel(x, y) == Color.BLACK) {
                    black++;
                }
            }
        }
        assertTrue(black > 20);
    }

    @Test
    public void backClosesTheFontListThenLeavesWithoutSticker() throws Exception {
        TextActivity text = openTextScreen();
        text.findViewById(R.id.lay_main_font_face).performClick();
        // The first back only hides the open font list. The second finishes the screen with
        // RESULT_CANCELED, and the editor gets no sticker.
        text.onBackPressed();
        assertEquals(View.GONE, text.findViewById(R.id.layout_fontface).getVisibility());
        assertFalse(text.isFinishing());
        text.onBackPressed();
        assertTrue(text.isFinishing());
        shadowOf(editor).receiveResult(textIntent, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
        Jobs.idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(text).getResultCode());
        assertEquals(null, Jobs.find(editor.findViewById(R.id.mContentStickerView), StickerView.class));
    }
}
