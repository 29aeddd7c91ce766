/*
 * Plain holder for one ad entry; its tag URL starts as an empty string.
 */
package com.dorvero.android.ads.common.vast.model;

public class VastAdItem{
    public String adId;
    public String sequence;
    public VastInLine inLine;
    public VastAd vastAd;
    public String adTagUrl ="";
}
