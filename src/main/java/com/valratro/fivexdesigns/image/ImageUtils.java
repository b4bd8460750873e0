/*
 * Loads image files into bitmaps sized for display and converts dp to pixels. loadScaledBitmap
 * decodes a file through decodeRotatedBitmap, which reads the image bounds, picks a sample size
 * with calculateSampleSize, shrinks the result so neither side exceeds a maximum via
 * computeOptions, and rotates it by the EXIF orientation from getExifRotation. If that throws, the
 * path is read as a content Uri instead. scaleBitmap fits an existing bitmap into a target box
 * while keeping its aspect ratio.
 */
package com.valratro.fivexdesigns.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.IOException;

/*******************************************************************************
 * Description: image manipulation utilities
 ******************************************************************************/

public class ImageUtils {

    /**
     * Maps the EXIF orientation tag to clockwise degrees; a missing tag, unreadable file, flipped
     * orientation or any other code gives 0.
     */
    private static int getExifRotation(String imgPath) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(orientation)) {
                int orientationCode = Integer.parseInt(orientation);
                switch (orientationCode) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotation = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        rotation = 0;
                }
            }
        } catch (Exception e) {}
        return rotation;
    }

    /**
     * The maximum side is 480dp in pixels; if file decoding throws, the string is parsed as a Uri
     * for MediaStore, and null is returned when both fail.
     */
    public static Bitmap loadScaledBitmap(String imagePath, Context context) {
        Bitmap bitmap = null;
        try {
            bitmap = decodeRotatedBitmap(imagePath, dpToPx(context, 480));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Uri imageUrl = Uri.parse(imagePath);
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUrl);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Example with maxSize 960: a 4000x3000 file gets sample size 4 and decodes to about 1000x750,
     * which is still over 960, so computeOptions scales it by 0.96 to 960x720 before any EXIF
     * rotation.
     */
    private static Bitmap decodeRotatedBitmap(String imagePath, int maxSize) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // loaded.
        BitmapFactory.decodeFile(imagePath, opts);
        BitmapFactory.Options lowOpts = new BitmapFactory.Options();
        lowOpts.inSampleSize = calculateSampleSize(opts.outWidth, opts.outHeight, maxSize);
        Bitmap result = BitmapFactory.decodeFile(imagePath, lowOpts);
        Matrix matrix = new Matrix();
        // A failed decode leaves result null and this call throws, which sends loadScaledBitmap to
        // its Uri fallback.
        if (result.getWidth() > maxSize || result.getHeight() > maxSize) {
            BitmapFactory.Options options =
                    computeOptions(result.getWidth(), result.getHeight(), maxSize);
            matrix.postScale((float) options.outWidth / result.getWidth(),
                    (float) options.outHeight / result.getHeight());
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            int sdkImageRotation = getExifRotation(imagePath);
            if (sdkImageRotation != 0) {
                matrix.postRotate(sdkImageRotation);
            }
        }
        return Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
    }

    /**
     * Only outWidth and outHeight are used, as a holder for the size that fits the longer side to
     * maxSize; adding 0.5 rounds to the nearest pixel.
     */
    private static BitmapFactory.Options computeOptions(int width, int height, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        float scale = 1.0f;
        if (width > height)
            scale = (float) maxSize / width;
        else if (height > width)
            scale = (float) maxSize / height;
        else
            scale = (float) maxSize / width;
        options.outWidth = (int) (width * scale + 0.5f);
        options.outHeight = (int) (height * scale + 0.5f);
        return options;
    }

    /**
     * Returns the largest i with i * requiredSize not above the longer side, e.g. 4000 and 960
     * give 4, and 1 when the source is already smaller than requiredSize.
     */
    private static int calculateSampleSize(int width, int height, int requiredSize) {
        int sampleSize = 1;
        int sourceSize = Math.max(width, height);
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            if (i * requiredSize > sourceSize) {
                break;
            } else {
                sampleSize = i;
            }
        }
        if (sampleSize <= 0)
            sampleSize = 1;

        return sampleSize;
    }

    /**
     * Example: 1000x500 into 800x800 is too wide, and 800 * 0.5 = 400 fits the height, giving
     * 800x400.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        float targetWidth = wantedWidth;
        float targetHeight = wantedHeight;
        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        float imageRatio = imageWidth / imageHeight;
        float imageRatioY = imageHeight / imageWidth;

        // overflow in width
        if (imageWidth > targetWidth) {
            float yWidth = targetWidth * imageRatioY;
            if (yWidth > targetHeight) {
                targetWidth = targetHeight * imageRatio;
            } else {
                targetHeight = targetWidth * imageRatioY;
            }
        } else if (imageHeight > targetHeight) {
            float xHeight = targetHeight * imageRatio;
            if (xHeight > targetWidth) {
                targetHeight = targetWidth * imageRatioY;
            } else {
                targetWidth = targetHeight * imageRatio;
            }
        } else {
            // When the image already fits, it is scaled up: to full width unless it is narrow and
            // tall, e.g. 300x600 into 800x800 has height ratio 2, so it becomes 400x800.
            if (imageRatio > 0.75) {
                targetHeight = targetWidth * imageRatioY;
            } else if (imageRatioY > 1.50) {
                targetWidth = targetHeight * imageRatio;
            } else {
                targetHeight = targetWidth * imageRatioY;
            }
        }
        // The sizes are truncated to whole pixels, and filtering is off, so resampling picks
        // nearest pixels.
        return Bitmap.createScaledBitmap(
                bitmap, (int) targetWidth, (int) targetHeight, false);
    }

    /**
     * Uses the system display density and truncates, e.g. 7dp at density 1.5 gives 10px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
