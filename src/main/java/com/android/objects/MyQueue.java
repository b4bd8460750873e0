/*
 * Plain holder pairing an ImageData with two boolean flags.
 */
package com.android.objects;

public class MyQueue {

    public ImageData photo;
    public boolean setAsWallpaper;
    public boolean isShare;
}
