/*
 * Callback for the colour dialog's OK button, carrying the chosen colour.
 */
package com.valratro.fivexdesigns.colordialog;

import android.content.DialogInterface;

public interface ColorOkListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
