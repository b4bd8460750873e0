/*
 * Holds one image's record; every field, sizes included, is a string.
 */
package com.android.objects;

public class ImageData {

    public String id;
    public String name;
    public String hash;
    public String width;
    public String height;
}
