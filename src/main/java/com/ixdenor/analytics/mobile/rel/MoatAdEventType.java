// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel;


public enum MoatAdEventType {
    AD_EVT_START;
}
