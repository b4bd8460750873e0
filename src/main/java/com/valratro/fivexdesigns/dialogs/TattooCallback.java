/*
 * Callbacks from the opacity dialog to its host: color wheel request, confirmed image.
 */
package com.valratro.fivexdesigns.dialogs;

import android.graphics.Bitmap;

public interface TattooCallback {
	void onColorWheelRequested();
	void onImageConfirmed(Bitmap imageBitmap);

}
