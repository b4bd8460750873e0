/*
 * Gson model holding five lists of strings, one per JSON key (border, splash_bg, tattoos,
 * stickers, texture), each mapped to its field by @SerializedName.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MetaDataCategory {

    @SerializedName("border")
    public ArrayList<String> bordersDatas;

    @SerializedName("splash_bg")
    public ArrayList<String> backgroundsDatas;

    @SerializedName("tattoos")
    public ArrayList<String> tattoosDatas;

    @SerializedName("stickers")
    public ArrayList<String> stickersDatas;

    @SerializedName("texture")
    public ArrayList<String> textureDatas;
}
