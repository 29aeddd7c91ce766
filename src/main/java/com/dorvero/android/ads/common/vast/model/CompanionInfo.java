/*
 * Plain holder for a companion resource URL and its width and height, kept as strings.
 */
package com.dorvero.android.ads.common.vast.model;

public class CompanionInfo{
    public String resourceUrl;
    public String width;
    public String height;
}
