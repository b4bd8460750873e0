package com.valratro.fivexdesigns.callbacks;

public interface ImageLoadCallback {

    void onSuccess();

    void onError();
}
