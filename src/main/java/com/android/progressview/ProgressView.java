/*
 * Shows a modal, untitled, non-cancelable dialog that holds an indeterminate spinner. The dialog
 * is built on the first show() and reused after that, and dismiss() only hides it. setColor()
 * stores a tint and applies it to the spinner's drawable both at once and on every show(), so the
 * colour may be chosen before or after the dialog exists.
 */
package com.android.progressview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.ProgressBar;

public class ProgressView {

    private final Context context;
    private Dialog dialog;
    private ProgressBar progressBar;
    private int color;
    private boolean hasColor;

    public ProgressView(Context context) {
        this.context = context;
    }

    public void setColor(int colorResId) {
        color = ContextCompat.getColor(context, colorResId);
        hasColor = true;
        applyColor();
    }

    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            dialog.setContentView(progressBar);
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                // A transparent window background leaves only the spinner visible, without a
                // dialog box around it.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        applyColor();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void applyColor() {
        if (progressBar != null && hasColor && progressBar.getIndeterminateDrawable() != null) {
            // mutate() gives this bar its own drawable state, so the SRC_IN filter recolours only
            // this spinner and not other views that share the drawable.
            progressBar.getIndeterminateDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
