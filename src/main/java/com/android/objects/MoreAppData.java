/*
 * Pairs a package name with the address of its icon.
 */
package com.android.objects;

public class MoreAppData {

    public String package_name;
    public String app_icon_url;
}
