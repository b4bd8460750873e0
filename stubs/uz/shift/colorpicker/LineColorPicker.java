// Stand-in for the LineColorPicker library: a row of colour cells; touching a cell selects its colour.
package uz.shift.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the colours as equal-width cells, with the selected cell at full height and the others
 * inset by a sixth of the height; a touch picks the cell under it, and the listener fires only
 * when the selection changes.
 */
public class LineColorPicker extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = new int[0];
    private int selectedColor;
    private boolean colorSelected;
    private OnColorChangedListener listener;

    public LineColorPicker(Context context) {
        super(context);
    }

    public LineColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setSelectedColor(int color) {
        for (int c : colors) {
            if (c == color) {
                select(color);
                return;
            }
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    private void select(int color) {
        if (colorSelected && selectedColor == color) {
            return;
        }
        selectedColor = color;
        colorSelected = true;
        invalidate();
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colors.length == 0) {
            return;
        }
        float cell = (float) getWidth() / colors.length;
        float margin = getHeight() / 6f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < colors.length; i++) {
            boolean selected = colorSelected && colors[i] == selectedColor;
            paint.setColor(colors[i]);
            canvas.drawRect(i * cell, selected ? 0 : margin, (i + 1) * cell,
                    selected ? getHeight() : getHeight() - margin, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            if (colors.length > 0 && getWidth() > 0) {
                int index = (int) (event.getX() * colors.length / getWidth());
                select(colors[Math.max(0, Math.min(colors.length - 1, index))]);
            }
            if (action == MotionEvent.ACTION_UP) {
                performClick();
            }
        }
        return true;
    }
}
