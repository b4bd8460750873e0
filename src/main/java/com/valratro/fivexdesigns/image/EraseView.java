/*
 * Shows a bitmap and lets the user drag a brush over it that either clears pixels to transparent
 * or paints the source image's pixels back in. setImageBitmap keeps a copy of the source and draws
 * it into a working bitmap that the view displays. onTouch builds a path from finger movement, and
 * onDraw paints the in-progress path into the working bitmap and draws the brush outline on top.
 * Each finished stroke is stored in parallel history lists, and undo and redo rebuild the working
 * bitmap from the source copy by replaying strokes up to historyIndex, reporting button state to
 * an UndoRedoListener.
 */
package com.valratro.fivexdesigns.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Vector;

/*******************************************************************************
 * Image erase corrections handling view. It emulates an Imageview in its look
 * and feel.
 * <p/>
 * Description: Handling erase actions
 *******************************************************************************/

public class EraseView extends AppCompatImageView implements View.OnTouchListener {
    // -- variables for previewing image
    private float touchX;
    /**
     * touchX and touchY hold the brush centre in view pixels, which onTouch places scaledOffset
     * pixels above the finger.
     */
    private float touchY;
    /**
     * finalBitmap is the working bitmap shown by the view and drawn into through drawCanvas;
     * originalBitmap is a mutable copy of the last bitmap passed to setImageBitmap, used to reset
     * for undo and redo and as the pattern shader source.
     */
    private Bitmap finalBitmap;
    private Bitmap originalBitmap;
    private Canvas drawCanvas;
    private Paint eraserPaint;
    private Paint strokePaint;
    private Paint dashPaint;
    private Path drawingPath;
    private Path currentPath;
    /**
     * Distance in view pixels between finger and brush, equal to offsetErase divided by scale.
     */
    private int scaledOffset;
    private int eraseMode;
    private Context context;
    private int eraseWidth;
    private int offsetErase;
    /**
     * Mode codes 101 and 102; onTouch matches the same literals in its case labels, so both places
     * must change together.
     */
    private int modeErase, modePattern;
    private boolean touchEnabled, pathChanged, pendingUpdate;
    private float scale;
    private UndoRedoListener undoRedoListener;
    /**
     * Parallel lists where index i in each describes stroke i; historyIndex is the last applied
     * stroke, and entries above it are kept for redo.
     */
    private ArrayList<Path> paths;
    private ArrayList<Integer> strokeWidths;
    private ArrayList<Integer> modes;
    private ArrayList<Vector<Point>> pointGroups;
    private int historyIndex;
    /**
     * baseEraseWidth is the brush width in pixels at zoom 1, and eraseWidth is that value divided
     * by scale.
     */
    private int baseEraseWidth;
    private int defaultStrokeWidth;

    public interface UndoRedoListener {
        void onUndoStateChanged(boolean undoEnabled);

        void onRedoStateChanged(boolean redoEnabled);
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    public EraseView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // initial erase default position
        touchX = 100;
        touchY = 100;
        scaledOffset = 200;
        offsetErase = 200;
        touchEnabled = true;
        pathChanged = false;
        pendingUpdate = false;
        paths = new ArrayList<Path>();
        strokeWidths = new ArrayList<Integer>();
        modes = new ArrayList<Integer>();
        pointGroups = new ArrayList<Vector<Point>>();
        // -1 means no stroke has been applied, so undo has nothing to remove.
        historyIndex = -1;

        eraseWidth = 18;
        baseEraseWidth = 18;

        eraserPaint = new Paint();
        drawingPath = new Path();
        currentPath = new Path();
        finalBitmap = null;
        modeErase = 101;
        modePattern = 102;
        eraseMode = modeErase;
        scale = 1;
        // 2dp width draw line
        defaultStrokeWidth = ImageUtils.dpToPx(getContext(), 2);
        initPaints(context);
    }

    private void initPaints(Context context) {
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        // init stores these widths in dp and they are converted to pixels here, e.g. 18dp at
        // density 2 becomes 36px.
        eraseWidth = ImageUtils.dpToPx(getContext(), eraseWidth);
        baseEraseWidth = ImageUtils.dpToPx(getContext(), baseEraseWidth);
        eraserPaint.setAlpha(0);
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeWidth(toScaledValue(baseEraseWidth, scale));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLUE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeWidth(toScaledValue(defaultStrokeWidth, scale));

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.RED);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeJoin(Paint.Join.MITER);
        dashPaint.setStrokeWidth(toScaledValue(defaultStrokeWidth, scale));
        // Dashes of 10px drawn, 20px skipped, starting at phase 0.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{
                10, 20
        }, 0));
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, leaving the previous bitmaps and history in place.
        if (null != bitmap) {
            originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                                                     Bitmap.Config.ARGB_8888);
            // Strokes drawn through drawCanvas land in finalBitmap, which is the bitmap handed to
            // the ImageView below, so they change what is displayed.
            drawCanvas = new Canvas();
            drawCanvas.setBitmap(finalBitmap);
            drawCanvas.drawBitmap(bitmap, 0, 0, null);
            if (touchEnabled) {
                setTouchEnabled(true);
            }
            super.setImageBitmap(finalBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawCanvas != null) {
            // pendingUpdate is set by setOffsetErase and setRadius; it makes this draw skip
            // painting the path once and is cleared at the end of onDraw.
            if (!pendingUpdate && pathChanged) {
                eraserPaint = createPaint(eraseMode, eraseWidth);
                drawCanvas.drawPath(currentPath, eraserPaint);
                pathChanged = false;
            }
            if (eraseMode == modeErase || eraseMode == modePattern) {
                // highlight the middle part of the erasor
                strokePaint.setStrokeWidth(toScaledValue(defaultStrokeWidth, scale));
                // eraseWidth is the full stroke width, so half of it as radius outlines the area
                // the stroke covers.
                canvas.drawCircle(touchX, touchY, eraseWidth / 2, strokePaint);
                // draw the pinpoint
                canvas.drawCircle(touchX, touchY + scaledOffset,
                        toScaledValue(ImageUtils.dpToPx(getContext(), 7), scale), dashPaint);
            }
            pendingUpdate = false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean value = true;
        // Only codes 101 and 102 are handled; any other mode leaves value true and ignores the
        // event.
        switch (eraseMode) {
        case 101: // Erase mode selected
        case 102: // Fill in mode selected

            touchX = event.getX();
            // Example: offsetErase 200 at scale 2 gives scaledOffset 100, so a finger at y 500
            // places the brush at y 400.
            touchY = event.getY() - scaledOffset;
            pathChanged = true;

            switch (event.getAction()) {
            // Each press starts a new currentPath for this stroke, while drawingPath keeps
            // accumulating every stroke.
            case MotionEvent.ACTION_DOWN: {
                eraserPaint.setStrokeWidth(eraseWidth);
                currentPath = new Path();
                currentPath.moveTo(touchX, touchY);
                drawingPath.moveTo(touchX, touchY);
                invalidate();

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                drawingPath.lineTo(touchX, touchY);
                currentPath.lineTo(touchX, touchY);
                invalidate();
                break;
            }

            case MotionEvent.ACTION_UP: {
                drawingPath.lineTo(touchX, touchY);
                currentPath.lineTo(touchX, touchY);
                invalidate();
                // Inserting at historyIndex + 1 and then truncating drops redo entries; e.g. with
                // strokes 0 to 3 and historyIndex 1, the new stroke goes to slot 2, the index
                // becomes 2 and the old strokes 2 and 3 are removed.
                paths.add(historyIndex + 1, new Path(currentPath));
                strokeWidths.add(historyIndex + 1, eraseWidth);
                modes.add(historyIndex + 1, eraseMode);
                // pointGroups gets a null placeholder so all four lists keep the same length.
                pointGroups.add(historyIndex + 1, null);
                // Commits the whole stroke into the bitmap with its mode and width, then clears
                // currentPath for the next press.
                drawCanvas.drawPath(currentPath, createPaint(eraseMode, eraseWidth));
                currentPath.reset();
                historyIndex++;
                truncateHistory();
                break;
            }

            default:
                value = false;
                break;
            }
        }
        return value;
    }

    /**
     * Removes every entry above historyIndex from all four lists together, then reports undo
     * available and redo unavailable.
     */
    private void truncateHistory() {
        while (paths.size() > historyIndex + 1) {
            paths.remove(historyIndex + 1);
            strokeWidths.remove(historyIndex + 1);
            modes.remove(historyIndex + 1);
            pointGroups.remove(historyIndex + 1);
        }
        if (undoRedoListener != null) {
            undoRedoListener.onUndoStateChanged(true);
            undoRedoListener.onRedoStateChanged(false);
        }
    }

    public void setEraseMode(int eraseMode) {
        this.eraseMode = eraseMode;
    }

    /**
     * Builds a new Paint, also stored in eraserPaint: erase mode clears pixels to transparent,
     * while pattern mode tiles originalBitmap from the origin, so a bitmap of the same size puts
     * back the original pixels under the stroke.
     */
    private Paint createPaint(int type, int size) {
        eraserPaint = new Paint();
        eraserPaint.setAlpha(0);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeWidth(size);
        if (type == modeErase) {
            eraserPaint.setColor(Color.TRANSPARENT);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        if (type == modePattern) {
            eraserPaint.setColor(Color.WHITE);
            BitmapShader bs = new BitmapShader(originalBitmap, Shader.TileMode.REPEAT,
                                                      Shader.TileMode.REPEAT);
            eraserPaint.setShader(bs);
        }
        return eraserPaint;
    }

    /**
     * The unscaled offset is kept so setScale can derive scaledOffset again at a new zoom.
     */
    public void setOffsetErase(int offsetErase) {
        this.offsetErase = offsetErase;
        this.scaledOffset = (int) toScaledValue(offsetErase, scale);
        pendingUpdate = true;
    }

    public int getOffsetErase() {
        return offsetErase;
    }

    /**
     * The value is taken as dp and used as the full stroke width, then divided by the current
     * scale.
     */
    public void setRadius(int radius) {
        baseEraseWidth = ImageUtils.dpToPx(getContext(), radius);
        eraseWidth = (int) toScaledValue(baseEraseWidth, scale);
        pendingUpdate = true;
    }

    /**
     * Scales a value down by the zoom scale so it works on the original zoom level
     * 
     * @return value/scale
     */
    public float toScaledValue(int value, float scale) {
        return value / scale;
    }

    /**
     * Recomputes the derived sizes without invalidating, so the outline updates on the next draw.
     */
    public void setScale(float scale) {
        this.scale = scale;
        eraseWidth = (int) toScaledValue(baseEraseWidth, scale);
        scaledOffset = (int) toScaledValue(offsetErase, scale);
    }

    /**
     * Registers this view as its own touch listener, or removes it.
     */
    public void setTouchEnabled(boolean value) {
        touchEnabled = value;
        if (value) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Resets the working bitmap to the source copy, steps the index back one and replays the
     * remaining strokes; e.g. with historyIndex 2, strokes 0 and 1 are replayed and stroke 2 stays
     * available for redo.
     */
    public void undo() {
        // Undo all and the redraw
        setImageBitmap(originalBitmap);
        if (historyIndex >= 0) {
            historyIndex--;
            // redraw path history up to the current historyIndex
            redrawHistory();
            if (historyIndex < 0) { // disable button
                if (undoRedoListener != null)
                    undoRedoListener.onUndoStateChanged(false);
            }
            if (undoRedoListener != null)
                undoRedoListener.onRedoStateChanged(true);
        }
    }

    /**
     * Runs only when a stroke exists above historyIndex; it resets the bitmap, moves the index
     * forward and replays through it.
     */
    public void redo() {
        if (historyIndex + 1 < paths.size()) {
            setImageBitmap(originalBitmap);
            historyIndex++;
            redrawHistory();
            if (historyIndex + 1 >= paths.size()) {
                if (undoRedoListener != null)
                    undoRedoListener.onRedoStateChanged(false);
            }
            if (undoRedoListener != null)
                undoRedoListener.onUndoStateChanged(true);
        }
    }

    /**
     * Replays strokes 0 through historyIndex onto drawCanvas with their recorded mode and width;
     * callers reset the bitmap first so strokes are drawn over the original image.
     */
    private void redrawHistory() {
        for (int i = 0; i <= historyIndex; i++) {
            if (modes.get(i) == modeErase || modes.get(i) == modePattern) {
                currentPath = new Path(paths.get(i));
                eraserPaint = createPaint(modes.get(i), strokeWidths.get(i));
                drawCanvas.drawPath(currentPath, eraserPaint);
                currentPath.reset();
            }
        }
    }

    /**
     * Returns the live working bitmap, which later strokes keep changing and setImageBitmap
     * replaces.
     */
    public Bitmap getFinalBitmap() {
        return finalBitmap;
    }
}
