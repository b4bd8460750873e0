/*
 * Fluent builder for an AlertDialog that wraps a ColorPickerView in a padded, centred FrameLayout.
 * Picker settings go straight to the view, and dialog settings go to the AlertDialog.Builder.
 * build attaches the layout and creates the dialog, so every setter should be called before build.
 * The positive button reports the picker's colour at the moment it is pressed.
 */
package com.valratro.fivexdesigns.colordialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valratro.fivexdesigns.colorpicker.ColorPickerView;
import com.valratro.fivexdesigns.colorpicker.ColorSelectListener;

public class ColorDialogBuilder {

    private final AlertDialog.Builder builder;
    private final ColorPickerView pickerView;
    private final FrameLayout layout;

    /**
     * Private, so instances come only from with(). The padding is 16 dp converted to pixels.
     */
    private ColorDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        pickerView = new ColorPickerView(context);
        layout = new FrameLayout(context);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(pickerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static ColorDialogBuilder with(Context context) {
        return new ColorDialogBuilder(context);
    }

    public ColorDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public ColorDialogBuilder initialColor(int color) {
        pickerView.setInitialColor(color);
        return this;
    }

    public ColorDialogBuilder wheelType(ColorPickerView.WheelType wheelType) {
        pickerView.setWheelType(wheelType);
        return this;
    }

    public ColorDialogBuilder density(int density) {
        pickerView.setDensity(density);
        return this;
    }

    public ColorDialogBuilder setOnColorSelectedListener(ColorSelectListener listener) {
        pickerView.setOnColorSelectListener(listener);
        return this;
    }

    public ColorDialogBuilder setPositiveButton(int textId, final ColorOkListener listener) {
        builder.setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read at click time rather than when the button is set, so the latest pick is
                // passed. The same colour is also sent as a one-element array.
                int color = pickerView.getSelectedColor();
                listener.onClick(dialog, color, new Integer[]{color});
            }
        });
        return this;
    }

    public ColorDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    public AlertDialog build() {
        builder.setView(layout);
        return builder.create();
    }
}
