// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.api;


public class Section {
    public enum PageCategory {
        GENERAL;
        public String getValue() { /* SKELETON */ return null; }
    }
    public enum SectionCategory {
        GENERAL;
        public String getValue() { /* SKELETON */ return null; }
    }
}
