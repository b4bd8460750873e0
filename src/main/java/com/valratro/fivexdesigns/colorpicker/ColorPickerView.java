/*
 * Square colour picker drawn as concentric rings of dots at full brightness: a dot's angle gives
 * its hue and its distance from the centre gives its saturation. buildWheel computes dot
 * positions, sizes and colours into parallel arrays and marks the dot nearest the current colour.
 * It reruns whenever the wheel type, ring count, initial colour or size changes. A touch picks the
 * nearest dot, and the listener is told only of the final choice when the finger lifts.
 */
package com.valratro.fivexdesigns.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public enum WheelType {
        FLOWER, CIRCLE
    }

    private WheelType wheelType = WheelType.FLOWER;
    /**
     * Number of rings, counting the single centre dot. The setter keeps it at least 2, so
     * buildWheel never divides by zero.
     */
    private int density = 10;
    private int selectedColor = Color.WHITE;
    /**
     * Index into the dot arrays of the marked dot, or -1 before any wheel is built.
     */
    private int selectedIndex = -1;
    /**
     * Parallel arrays: entry n of each describes the same dot.
     */
    private float[] dotX = new float[0], dotY = new float[0], dotRadius = new float[0];
    private int[] dotColor = new int[0];
    private ColorSelectListener colorSelectListener;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        super(context);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setWheelType(WheelType wheelType) {
        this.wheelType = wheelType;
        buildWheel();
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        buildWheel();
    }

    public void setInitialColor(int color) {
        selectedColor = color;
        buildWheel();
    }

    public void setOnColorSelectListener(ColorSelectListener colorSelectListener) {
        this.colorSelectListener = colorSelectListener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Prefers 280 dp but shrinks to any width or height limit, and always measures square.
        int size = Math.round(280 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(widthMeasureSpec));
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildWheel();
    }

    // Rings from the centre outwards: saturation grows with the ring, hue goes round each ring.
    private void buildWheel() {
        float half = Math.min(getWidth(), getHeight()) / 2f;
        // Before layout the view has no size, so the setters only store values and onSizeChanged
        // builds the wheel later.
        if (half <= 0) {
            return;
        }
        // Leaves room at the edge for the outer dots. With density 10 and a 280 px view, half is
        // 140, maxRadius is 126 and the base dot size is 7.
        float maxRadius = half * (1f - 1f / density);
        float size = maxRadius / (density - 1) / 2f;
        int count = 0;
        int[] totals = new int[density];
        float[] sizes = new float[density];
        for (int i = 0; i < density; i++) {
            float p = (float) i / (density - 1);
            // FLOWER dots grow from 0.6 to 1.4 times the base size towards the edge (4.2 to 9.8 in
            // the example). CIRCLE dots are all 0.9 times the base size.
            sizes[i] = wheelType == WheelType.FLOWER ? size * (0.6f + 0.8f * p) : size * 0.9f;
            float radius = maxRadius * p;
            // Fits as many dots as can touch without overlapping, since adjacent centres sit
            // 2*asin(size/radius) radians apart. In the example the outer ring gets floor(pi /
            // asin(9.8/126)) = 40 dots. A ring whose radius is smaller than its dot gets one dot.
            totals[i] = radius < sizes[i] ? 1 : Math.max(1, (int) (Math.PI / Math.asin(Math.min(1f, sizes[i] / radius))));
            count += totals[i];
        }
        dotX = new float[count];
        dotY = new float[count];
        dotRadius = new float[count];
        dotColor = new int[count];
        float[] hsv = new float[3];
        Color.colorToHSV(selectedColor, hsv);
        // The point where the current colour would sit on the wheel, from its hue and saturation;
        // the dot closest to it gets the mark.
        double markX = half + hsv[1] * maxRadius * Math.cos(Math.toRadians(hsv[0]));
        double markY = half + hsv[1] * maxRadius * Math.sin(Math.toRadians(hsv[0]));
        double nearest = Double.MAX_VALUE;
        int n = 0;
        for (int i = 0; i < density; i++) {
            float radius = maxRadius * i / (density - 1);
            for (int j = 0; j < totals[i]; j++) {
                // Odd rings are shifted by half a step so dots stagger between rings. The shift
                // can push the angle past 360 degrees, hence the modulo on the hue.
                double angle = Math.PI * 2 * j / totals[i] + (Math.PI / totals[i]) * (i % 2);
                dotX[n] = half + (float) (radius * Math.cos(angle));
                dotY[n] = half + (float) (radius * Math.sin(angle));
                dotRadius[n] = sizes[i];
                dotColor[n] = Color.HSVToColor(new float[]{(float) Math.toDegrees(angle) % 360f, radius / maxRadius, 1f});
                double distance = Math.hypot(dotX[n] - markX, dotY[n] - markY);
                if (distance < nearest) {
                    nearest = distance;
                    selectedIndex = n;
                }
                n++;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < dotColor.length; i++) {
            dotPaint.setColor(dotColor[i]);
            canvas.drawCircle(dotX[i], dotY[i], dotRadius[i], dotPaint);
        }
        if (selectedIndex >= 0 && selectedIndex < dotColor.length) {
            markPaint.setColor(Color.DKGRAY);
            canvas.drawCircle(dotX[selectedIndex], dotY[selectedIndex], dotRadius[selectedIndex], markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Other actions are still consumed, so the gesture stays with this view.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return true;
        }
        int index = -1;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < dotColor.length; i++) {
            double distance = Math.hypot(dotX[i] - event.getX(), dotY[i] - event.getY());
            if (distance < nearest) {
                nearest = distance;
                index = i;
            }
        }
        if (index >= 0) {
            selectedIndex = index;
            // Keeps the alpha of the current colour and takes only the RGB of the touched dot.
            selectedColor = (selectedColor & 0xFF000000) | (dotColor[index] & 0x00FFFFFF);
            invalidate();
            // Dragging updates the mark live, but the listener fires only on release.
            if (action == MotionEvent.ACTION_UP && colorSelectListener != null) {
                colorSelectListener.onColorSelect(selectedColor);
            }
        }
        return true;
    }
}
