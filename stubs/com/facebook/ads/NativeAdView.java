// Stand-in for the Facebook Audience Network SDK: the native ad template types.
package com.facebook.ads;

public class NativeAdView {

    public enum Type {
        HEIGHT_100
    }
}
