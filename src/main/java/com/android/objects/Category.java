/*
 * Gson model for the image list response; the JSON "images" array fills imageData.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Category {

    public int statuscode;
    public String total_count;

    @SerializedName("images")
    public ArrayList<ImageData> imageData;
}
