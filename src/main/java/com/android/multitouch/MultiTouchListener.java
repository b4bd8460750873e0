/*
 * Touch listener that lets one or two fingers drag, pinch-scale and twist-rotate the view it is
 * attached to, by changing the view's translation, scale and rotation. Each event goes first to
 * the optional callback. Down and pointer up/down events only mark the gesture for a restart. Move
 * events compare the current centroid, span and angle with the previous ones and apply the
 * difference.
 */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

public class MultiTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 10f;

    private final MultiTouchCallback callback;
    /**
     * Set when the finger count may have changed, so the next move only records a baseline and the
     * view does not jump.
     */
    private boolean restart = true;
    private int lastCount;
    private float lastX, lastY, lastSpan, lastAngle;

    public MultiTouchListener(MultiTouchCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (callback != null) {
            callback.onTouch(view, event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                restart = true;
                break;
            case MotionEvent.ACTION_MOVE:
                move(view, event);
                break;
            default:
                break;
        }
        return true;
    }

    // Pointer positions are taken in the parent's coordinates, which the view's own transform does not change.
    private void move(View view, MotionEvent event) {
        int count = Math.min(event.getPointerCount(), 2);
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        view.getMatrix().mapPoints(points);
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            x += points[i * 2] / count;
            y += points[i * 2 + 1] / count;
        }
        float span = 0, angle = 0;
        if (count == 2) {
            span = (float) Math.hypot(points[2] - points[0], points[3] - points[1]);
            angle = (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0]));
        }
        // A change in pointer count also skips applying deltas for one move.
        if (!restart && count == lastCount) {
            view.setTranslationX(view.getTranslationX() + x - lastX);
            view.setTranslationY(view.getTranslationY() + y - lastY);
            if (count == 2 && lastSpan > 0) {
                // Scale is multiplied by the span ratio and clamped to 0.5..10. At scale 1, a span
                // going from 200 to 300 gives 1.5.
                float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, view.getScaleX() * span / lastSpan));
                view.setScaleX(scale);
                view.setScaleY(scale);
                float turn = angle - lastAngle;
                // Wraps the angle difference into -180..180 so crossing the atan2 seam does not
                // spin the view. Going from 170 to -170 gives -340, which is corrected to 20.
                if (turn > 180) {
                    turn -= 360;
                } else if (turn < -180) {
                    turn += 360;
                }
                view.setRotation(view.getRotation() + turn);
            }
        }
        restart = false;
        lastCount = count;
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastAngle = angle;
    }
}

