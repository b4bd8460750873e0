/*
 * Custom view that paints with a bitmap brush: a finger drag lays copies of the brush at even
 * spacing along its path. Each drag becomes one stroke, which undo removes as a unit. onTouchEvent
 * builds the strokes, stampTo adds the evenly spaced points, and onDraw stamps the brush centred
 * on each point. Touches are ignored until brushDisabled is false and a brush has been set with
 * setMagicBrushRes.
 */
package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MagicBrushView extends View {

    /**
     * Starts true, so the view ignores touches until a caller clears it.
     */
    public boolean brushDisabled = true;

    private Bitmap brush;
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * Stroke being drawn now; null between an up or cancel and the next down.
     */
    private Stroke stroke;
    /**
     * Position of the last stamp placed, not of the last touch, so leftover distance carries into
     * the next move.
     */
    private float lastX, lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private static class Stroke {
        /**
         * Each stroke keeps the brush it was drawn with, so changing the brush later leaves
         * earlier strokes unchanged.
         */
        final Bitmap brush;
        final ArrayList<float[]> points = new ArrayList<>();

        Stroke(Bitmap brush) {
            this.brush = brush;
        }
    }

    public MagicBrushView(Context context) {
        super(context);
    }

    public MagicBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagicBrushView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMagicBrushRes(Bitmap brush) {
        this.brush = brush;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void clear() {
        strokes.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (brushDisabled || brush == null) {
            // Returning false lets the touch go to other views.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stroke = new Stroke(brush);
                strokes.add(stroke);
                lastX = event.getX();
                lastY = event.getY();
                stroke.points.add(new float[]{lastX, lastY});
                break;
            case MotionEvent.ACTION_MOVE:
                if (stroke != null) {
                    // Batched historical samples are stamped first, so fast moves follow the
                    // finger's real path.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        stampTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    stampTo(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stroke = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    // Places brush images along the path, one brush width apart.
    private void stampTo(float x, float y) {
        // Spacing is the brush's longer side, at least 1 so the loop always ends. With spacing 36,
        // last stamp at (0,0) and a move to (100,0), stamps land at 36 and 72, and the remaining
        // 28 carries over.
        float spacing = Math.max(1, Math.max(stroke.brush.getWidth(), stroke.brush.getHeight()));
        float distance = (float) Math.hypot(x - lastX, y - lastY);
        while (distance >= spacing) {
            // (x - lastX) / distance stays the unit direction, because both values shrink together
            // on each step.
            lastX += (x - lastX) * spacing / distance;
            lastY += (y - lastY) * spacing / distance;
            stroke.points.add(new float[]{lastX, lastY});
            distance -= spacing;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Stroke s : strokes) {
            float dx = s.brush.getWidth() / 2f;
            float dy = s.brush.getHeight() / 2f;
            for (float[] point : s.points) {
                canvas.drawBitmap(s.brush, point[0] - dx, point[1] - dy, paint);
            }
        }
    }
}
