// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.api;


public abstract class JsProperty {
    public abstract String toJsString();
}
