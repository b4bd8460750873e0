/*
 * View that shows one bitmap the user can move, scale and rotate, with a single Matrix mapping
 * bitmap pixels to view coordinates. place gives the bitmap its starting fit once the view has a
 * size. Touches then drag the bitmap, or, in edit mode, hit the delete handle at the top-left
 * corner or the zoom-rotate handle at the bottom-right. corners and center recompute those points
 * through the matrix each time, so the handles follow every transform. The OperationListener hears
 * about delete taps and about touches on the bitmap outside edit mode.
 */
package com.valratro.fivexdesigns.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class StickerView extends View {

    /**
     * onDeleteClick fires on a tap on the delete handle. onEdit fires when the bitmap is touched
     * while not in edit mode; the view does not change inEdit itself.
     */
    public interface OperationListener {
        void onDeleteClick();

        void onEdit(StickerView stickerView);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM_ROTATE = 2;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Handle size, 14 dp in pixels. It also sets the touch target and the smallest size shrinking
     * may reach.
     */
    private final float handleRadius;
    private boolean inEdit;
    /**
     * False until the bitmap has had its starting fit. This way onSizeChanged places it only once,
     * and a later resize keeps the user's transform.
     */
    private boolean placed;
    /**
     * Chosen on down and used by the following moves. MODE_NONE makes moves do nothing, as after a
     * delete tap.
     */
    private int mode = MODE_NONE;
    private float lastX, lastY;
    private OperationListener operationListener;

    public StickerView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 14 * density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setShadowLayer(density, 0, 0, Color.DKGRAY);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(2 * density);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placed = false;
        if (getWidth() > 0 && getHeight() > 0) {
            place(getWidth(), getHeight());
        }
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    private void place(int width, int height) {
        if (bitmap == null) {
            return;
        }
        // Fits the bitmap's longer side into half the view's shorter side and centres it. A
        // 200x100 bitmap in a 1000x800 view gets scale 2, becomes 400x200 and is moved to (300,
        // 300).
        float scale = Math.min(width, height) * 0.5f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        placed = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!placed && w > 0 && h > 0) {
            place(w, h);
        }
    }

    // Corners of the bitmap in view coordinates: top-left, top-right, bottom-right, bottom-left.
    private float[] corners() {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float[] points = {0, 0, w, 0, w, h, 0, h};
        matrix.mapPoints(points);
        return points;
    }

    private float[] center() {
        float[] point = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(point);
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (!inEdit) {
            return;
        }
        float[] c = corners();
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(c[i * 2], c[i * 2 + 1], c[j * 2], c[j * 2 + 1], framePaint);
        }
        // The delete handle gets a cross and the zoom handle a diagonal with an arrowhead at each
        // end, both drawn at 0.4 of the handle radius.
        float r = handleRadius * 0.4f;
        handlePaint.setColor(0xFFE53935);
        canvas.drawCircle(c[0], c[1], handleRadius, handlePaint);
        canvas.drawLine(c[0] - r, c[1] - r, c[0] + r, c[1] + r, iconPaint);
        canvas.drawLine(c[0] - r, c[1] + r, c[0] + r, c[1] - r, iconPaint);
        handlePaint.setColor(0xFF1E88E5);
        canvas.drawCircle(c[4], c[5], handleRadius, handlePaint);
        canvas.drawLine(c[4] - r, c[5] - r, c[4] + r, c[5] + r, iconPaint);
        canvas.drawLine(c[4] + r, c[5] + r, c[4], c[5] + r, iconPaint);
        canvas.drawLine(c[4] + r, c[5] + r, c[4] + r, c[5], iconPaint);
        canvas.drawLine(c[4] - r, c[5] - r, c[4], c[5] - r, iconPaint);
        canvas.drawLine(c[4] - r, c[5] - r, c[4] - r, c[5], iconPaint);
    }

    private boolean onHandle(float x, float y, float hx, float hy) {
        // The touch target is 1.5 times the drawn handle radius.
        return Math.hypot(x - hx, y - hy) <= handleRadius * 1.5f;
    }

    private boolean onBitmap(float x, float y) {
        // Maps the touch back into bitmap pixels, so the test works at any rotation. A matrix that
        // cannot be inverted, such as one scaled to zero, counts as a miss.
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = corners();
                // Handles are checked before the bitmap body, and only while editing. Where the
                // two handles overlap, the delete check wins.
                if (inEdit && onHandle(x, y, c[0], c[1])) {
                    mode = MODE_NONE;
                    if (operationListener != null) {
                        operationListener.onDeleteClick();
                    }
                } else if (inEdit && onHandle(x, y, c[4], c[5])) {
                    mode = MODE_ZOOM_ROTATE;
                } else if (onBitmap(x, y)) {
                    mode = MODE_DRAG;
                    if (!inEdit && operationListener != null) {
                        operationListener.onEdit(this);
                    }
                } else {
                    // Returning false on a miss lets the touch go to views underneath, and this
                    // view gets no further events from that gesture.
                    return false;
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == MODE_ZOOM_ROTATE) {
                    zoomAndRotate(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
            default:
                return true;
        }
    }

    private void zoomAndRotate(float x, float y) {
        float[] center = center();
        double lastDistance = Math.hypot(lastX - center[0], lastY - center[1]);
        double distance = Math.hypot(x - center[0], y - center[1]);
        // Skips moves within 1 px of the centre, where the ratio and angle would jump wildly.
        if (lastDistance < 1 || distance < 1) {
            return;
        }
        // Scale is the change in distance from the centre: moving from 100 px to 120 px away gives
        // 1.2.
        float scale = (float) (distance / lastDistance);
        float[] c = corners();
        double diagonal = Math.hypot(c[4] - c[0], c[5] - c[1]);
        // Shrinking stops once the diagonal would fall below four handle radii, so the handles
        // never pile up. Growing is never limited.
        if (scale >= 1 || diagonal * scale >= handleRadius * 4) {
            matrix.postScale(scale, scale, center[0], center[1]);
        }
        double angle = Math.atan2(y - center[1], x - center[0]) - Math.atan2(lastY - center[1], lastX - center[0]);
        // Rotation follows the change in the finger's angle around the centre, applied about the
        // same centre as the scale.
        matrix.postRotate((float) Math.toDegrees(angle), center[0], center[1]);
    }
}
