package com.valratro.fivexdesigns.dialogs;

import android.graphics.Bitmap;

public interface TattooCallback {
	void onTextColorRequested();
	void onImageConfirmed(Bitmap imageBitmap);

}
