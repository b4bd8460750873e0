/*
 * Receives every raw touch event a MultiTouchListener handles, before it acts.
 */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

public interface MultiTouchCallback {
    void onTouch(View view, MotionEvent event);
}
