// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;


public class DataPackagerRegistry {
    public DataPackager getDataPackager(String a0) { /* SKELETON */ return null; }
}
