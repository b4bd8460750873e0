// Stand-in for the Facebook Audience Network SDK: holds the media cache flags a native ads load takes.
package com.facebook.ads;

public class NativeAd {

    public enum MediaCacheFlag {
        ALL
    }
}
