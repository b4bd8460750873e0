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

    private static int getExifRotation(String imgPath) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(rotationAmount)) {
                int rotationParam = Integer.parseInt(rotationAmount);
                switch (rotationParam) {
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

    private static Bitmap decodeRotatedBitmap(String imagePath, int dpToPx) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        BitmapFactory.Options lowOpts = new BitmapFactory.Options();
        lowOpts.inSampleSize = calculateSampleSize(opts.outWidth, opts.outHeight, dpToPx);
        Bitmap result = BitmapFactory.decodeFile(imagePath, lowOpts);
        Matrix mm = new Matrix();
        if (result.getWidth() > dpToPx || result.getHeight() > dpToPx) {
            BitmapFactory.Options options =
                    computeOptions(result.getWidth(), result.getHeight(), dpToPx);
            mm.postScale((float) options.outWidth / result.getWidth(),
                    (float) options.outHeight / result.getHeight());
        }
        int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
        if (SDK_INT > 4) {
            int sdkImageRotation = getExifRotation(imagePath);
            if (sdkImageRotation != 0) {
                mm.postRotate(sdkImageRotation);
            }
        }
        return Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), mm, true);
    }

    private static BitmapFactory.Options computeOptions(int width, int height, int sourceWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        float scale = 1.0f;
        if (width > height)
            scale = (float) sourceWidth / width;
        else if (height > width)
            scale = (float) sourceWidth / height;
        else
            scale = (float) sourceWidth / width;
        options.outWidth = (int) (width * scale + 0.5f);
        options.outHeight = (int) (height * scale + 0.5f);
        return options;
    }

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

    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        Bitmap backgroundImage = bitmap;
        float xscale = (float) wantedWidth;
        float yscale = (float) wantedHeight;
        float imageWidth = (float) backgroundImage.getWidth();
        float imageHeight = (float) backgroundImage.getHeight();
        float imageRatio = (float) imageWidth / (float) imageHeight;
        float imageRatioY = (float) imageHeight / (float) imageWidth;

        // overflow in width
        if (imageWidth > xscale) {
            float yWidth = (float) xscale * imageRatioY;
            if (yWidth > yscale) {
                xscale = (float) yscale * imageRatio;
            } else {
                yscale = (float) xscale * imageRatioY;
            }
        } else if (imageHeight > yscale) {
            float xHeight = yscale * imageRatio;
            if (xHeight > xscale) {
                yscale = xscale * imageRatioY;
            } else {
                xscale = yscale * imageRatio;
            }
        } else {
            if (imageRatio > 0.75) {
                yscale = xscale * imageRatioY;
            } else if (imageRatioY > 1.50) {
                xscale = yscale * imageRatio;
            } else {
                yscale = xscale * imageRatioY;
            }
        }
        Bitmap newBitmap = Bitmap.createScaledBitmap(
                bitmap, (int) xscale, (int) yscale, false);
        return newBitmap;
    }

    public static int dpToPx(Context context, int dp) {
        context.getResources();
        int px = (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        return px;
    }
}
