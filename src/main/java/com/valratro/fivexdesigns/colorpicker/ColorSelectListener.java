/*
 * Receives the colour picked when the finger lifts from the wheel.
 */
package com.valratro.fivexdesigns.colorpicker;

public interface ColorSelectListener {
    void onColorSelect(int color);
}
