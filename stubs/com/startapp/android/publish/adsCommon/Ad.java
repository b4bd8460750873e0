// Stand-in for the StartApp SDK: a full-screen ad; none is ever ready.
package com.startapp.android.publish.adsCommon;

public abstract class Ad {

    public boolean isReady() {
        return false;
    }
}
