/*
 * Loads a fixed list of 20 brush PNGs from the app's assets under MagicBrush/ and scales each so
 * its longer side matches a density-based brush size. Decoded brushes are cached by list position.
 * getBrush decodes a brush the first time it is asked for, and load walks every position to fill
 * the cache up front, then returns the factory for chaining.
 */
package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class MagicBrushFactory {

    private static final String[] BRUSHES = {
            "brush_w_a", "brush_w_b", "brush_w_c", "brush_w_d", "brush_w_e", "brush_w_f", "brush_w_g", "brush_w_h",
            "brush_a", "brush_b", "brush_c", "brush_d", "brush_e", "brush_f", "brush_g", "brush_h",
            "brush_i", "brush_j", "brush_k", "brush_l"};

    private final Bitmap[] brushes = new Bitmap[BRUSHES.length];
    /**
     * Target length in pixels for a brush's longer side, set to 36 dp: for example, 72 px at
     * density 2.
     */
    private final int brushSize;

    public MagicBrushFactory(Context context) {
        brushSize = Math.round(36 * context.getResources().getDisplayMetrics().density);
    }

    public MagicBrushFactory load(Context context) {
        for (int i = 0; i < BRUSHES.length; i++) {
            getBrush(context, i);
        }
        return this;
    }

    // The brush image at the given position of the brush list, scaled to the brush size.
    public Bitmap getBrush(Context context, int position) {
        if (position < 0 || position >= BRUSHES.length) {
            return null;
        }
        // Decoding happens only on a cache miss. A failed decode leaves the slot null, so the next
        // call tries again.
        if (brushes[position] == null) {
            try {
                InputStream stream = context.getAssets().open("MagicBrush/" + BRUSHES[position] + ".png");
                Bitmap image = BitmapFactory.decodeStream(stream);
                stream.close();
                if (image != null) {
                    // Fits the longer side to brushSize and keeps the aspect ratio. A 144x72 image
                    // with brushSize 72 gets scale 0.5 and becomes 72x36; each side is kept at
                    // least 1 px.
                    float scale = (float) brushSize / Math.max(image.getWidth(), image.getHeight());
                    brushes[position] = Bitmap.createScaledBitmap(image,
                            Math.max(1, Math.round(image.getWidth() * scale)),
                            Math.max(1, Math.round(image.getHeight() * scale)), true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return brushes[position];
    }
}
