// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;


public class VmaxAlarmService extends android.app.Service {
    public android.os.IBinder onBind(android.content.Intent intent) { /* SKELETON */ return null; }
}
