/*
 * Singleton decoder that loads an image file at no more than 2048 px on either side. It reads the
 * bounds first, then decodes with a power-of-two sample size.
 */
package com.valratro.fivexdesigns.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    private static final int MAX_SIZE = 2048;

    private static BitmapUtils instance;

    public static synchronized BitmapUtils getInstance() {
        if (instance == null) {
            instance = new BitmapUtils();
        }
        return instance;
    }

    /**
     * Decodes the image file at path, scaled down to fit MAX_SIZE; "png" keeps the alpha channel.
     */
    public Bitmap decodeBitmap(Context context, String path, String format) {
        if (path == null || path.length() == 0) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing file or a file that is not an image leaves the bounds unset or negative, and
        // the method returns null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles until both sides fit: a 5000x3000 image goes through 1, 2 and 4 and decodes at
        // 1250x750.
        while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Other formats use RGB_565, at two bytes per pixel instead of four.
        options.inPreferredConfig = "png".equalsIgnoreCase(format) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }
}
