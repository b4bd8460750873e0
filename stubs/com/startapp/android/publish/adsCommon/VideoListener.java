// Stand-in for the StartApp SDK: rewarded video callback; never called, as no video is shown.
package com.startapp.android.publish.adsCommon;

public interface VideoListener {

    void onVideoCompleted();
}
