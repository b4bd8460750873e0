// Stand-in for SimpleCropView's LoadCallback: told when CropImageView has loaded the image, or could not.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {

    void onSuccess();

    void onError();
}
