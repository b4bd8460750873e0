// Stand-in for SimpleCropView's CropImageView: shows the image with a crop frame that is moved and resized by touch.
package com.isseiaoki.simplecropview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.InputStream;

/**
 * Loads the image on a background thread and shrinks it by powers of two until neither side
 * exceeds 2048 pixels. It keeps the crop frame in that bitmap's pixels and maps it to view
 * coordinates on each draw and touch. SimpleCropView's CropImageView extends ImageView, but this
 * one is a plain View that draws the bitmap itself, so ImageView methods are not available on it.
 */
public class CropImageView extends View {

    public enum CropMode {
        FREE, FIT_IMAGE, SQUARE, RATIO_4_3, RATIO_3_4, RATIO_16_9, RATIO_9_16, CUSTOM
    }

    public enum ShowMode {
        SHOW_ALWAYS, SHOW_ON_TOUCH
    }

    private static final int MAX_SIZE = 2048;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF frame = new RectF();
    private final RectF imageRect = new RectF();
    private final RectF viewFrame = new RectF();
    private final float density;
    private Bitmap bitmap;
    private CropMode cropMode = CropMode.FREE;
    private int customRatioX = 1;
    private int customRatioY = 1;
    private ShowMode handleShowMode = ShowMode.SHOW_ALWAYS;
    private ShowMode guideShowMode = ShowMode.SHOW_ALWAYS;
    private boolean touching;
    private boolean moving;
    private int cornerX;
    private int cornerY;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        customRatioX = ratioX;
        customRatioY = ratioY;
        setCropMode(CropMode.CUSTOM);
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
        invalidate();
    }

    public void startLoad(final Uri uri, final LoadCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = decode(uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            callback.onError();
                            return;
                        }
                        bitmap = loaded;
                        resetFrame();
                        callback.onSuccess();
                    }
                });
            }
        }).start();
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.min(Math.round(frame.left), bitmap.getWidth() - 1);
        int top = Math.min(Math.round(frame.top), bitmap.getHeight() - 1);
        int right = Math.min(Math.round(frame.right), bitmap.getWidth());
        int bottom = Math.min(Math.round(frame.bottom), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    private Bitmap decode(Uri uri) {
        try {
            ContentResolver resolver = getContext().getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > MAX_SIZE
                    || options.outHeight / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return decoded;
        } catch (Exception e) {
            return null;
        }
    }

    private float getRatio() {
        switch (cropMode) {
            case FIT_IMAGE:
                return (float) bitmap.getWidth() / bitmap.getHeight();
            case SQUARE:
                return 1f;
            case RATIO_4_3:
                return 4f / 3f;
            case RATIO_3_4:
                return 3f / 4f;
            case RATIO_16_9:
                return 16f / 9f;
            case RATIO_9_16:
                return 9f / 16f;
            case CUSTOM:
                return (float) customRatioX / customRatioY;
            default:
                return 0f;
        }
    }

    private void resetFrame() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float ratio = getRatio();
        if (ratio > 0) {
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        float left = (bitmap.getWidth() - width) / 2f;
        float top = (bitmap.getHeight() - height) / 2f;
        frame.set(left, top, left + width, top + height);
        invalidate();
    }

    private float layoutImage() {
        float margin = 16 * density;
        float scale = Math.max(0f, Math.min((getWidth() - 2 * margin) / bitmap.getWidth(),
                (getHeight() - 2 * margin) / bitmap.getHeight()));
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                (getWidth() + width) / 2f, (getHeight() + height) / 2f);
        viewFrame.set(imageRect.left + frame.left * scale, imageRect.top + frame.top * scale,
                imageRect.left + frame.right * scale, imageRect.top + frame.bottom * scale);
        return scale;
    }

    private boolean shown(ShowMode mode) {
        return mode == ShowMode.SHOW_ALWAYS || touching;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        layoutImage();
        canvas.drawBitmap(bitmap, null, imageRect, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, viewFrame.top, paint);
        canvas.drawRect(imageRect.left, viewFrame.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, viewFrame.top, viewFrame.left, viewFrame.bottom, paint);
        canvas.drawRect(viewFrame.right, viewFrame.top, imageRect.right, viewFrame.bottom, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(density);
        canvas.drawRect(viewFrame, paint);
        if (shown(guideShowMode)) {
            paint.setColor(0xAAFFFFFF);
            for (int i = 1; i < 3; i++) {
                float x = viewFrame.left + viewFrame.width() * i / 3f;
                float y = viewFrame.top + viewFrame.height() * i / 3f;
                canvas.drawLine(x, viewFrame.top, x, viewFrame.bottom, paint);
                canvas.drawLine(viewFrame.left, y, viewFrame.right, y, paint);
            }
        }
        if (shown(handleShowMode)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            float radius = 7 * density;
            canvas.drawCircle(viewFrame.left, viewFrame.top, radius, paint);
            canvas.drawCircle(viewFrame.right, viewFrame.top, radius, paint);
            canvas.drawCircle(viewFrame.left, viewFrame.bottom, radius, paint);
            canvas.drawCircle(viewFrame.right, viewFrame.bottom, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float scale = layoutImage();
        if (scale <= 0) {
            return false;
        }
        float x = (event.getX() - imageRect.left) / scale;
        float y = (event.getY() - imageRect.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = 24 * density / scale;
                cornerX = Math.abs(x - frame.left) <= reach ? -1 : Math.abs(x - frame.right) <= reach ? 1 : 0;
                cornerY = Math.abs(y - frame.top) <= reach ? -1 : Math.abs(y - frame.bottom) <= reach ? 1 : 0;
                if (cornerX == 0 || cornerY == 0) {
                    cornerX = 0;
                    cornerY = 0;
                }
                moving = cornerX == 0 && frame.contains(x, y);
                touching = moving || cornerX != 0;
                if (!touching) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (moving) {
                    moveFrame(x - lastX, y - lastY);
                } else if (cornerX != 0) {
                    resizeFrame(x, y, 2 * 24 * density / scale);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                moving = false;
                cornerX = 0;
                cornerY = 0;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private void moveFrame(float dx, float dy) {
        dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
        dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
        frame.offset(dx, dy);
    }

    private void resizeFrame(float x, float y, float minSize) {
        float anchorX = cornerX > 0 ? frame.left : frame.right;
        float anchorY = cornerY > 0 ? frame.top : frame.bottom;
        float maxWidth = cornerX > 0 ? bitmap.getWidth() - anchorX : anchorX;
        float maxHeight = cornerY > 0 ? bitmap.getHeight() - anchorY : anchorY;
        float width = Math.min(Math.max((x - anchorX) * cornerX, minSize), maxWidth);
        float height = Math.min(Math.max((y - anchorY) * cornerY, minSize), maxHeight);
        float ratio = getRatio();
        if (ratio > 0) {
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        float left = cornerX > 0 ? anchorX : anchorX - width;
        float top = cornerY > 0 ? anchorY : anchorY - height;
        frame.set(left, top, left + width, top + height);
    }
}
