/*
 * Forwards viewability calls (target view changes, playback events and player volume) to the
 * adapter passed in at construction. Each public method catches and discards any exception, so a
 * failing or missing adapter never reaches the caller.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.view.View;

import com.dorvero.android.ads.mediation.VmaxMOATAdapter;

public class ViewabilityTracker {

    private VmaxMOATAdapter moatAdapter;
    private Context context;
    private String adId;

    /**
     * Package-private, so instances come from code in this package; the context is kept only to
     * look up the package name in dispatchEvent.
     */
    ViewabilityTracker(VmaxMOATAdapter a_moatADapter, Context a_context, String a_adId) {
        moatAdapter = a_moatADapter;
        context = a_context;
        adId = a_adId;
    }

    public void changeTargetView(View a_view) {
        try {
            moatAdapter.changeTargetView(a_view);
        } catch (Exception e) {
        }
    }

    public void dispatchEvent(Object a_videoObj, View a_view, int a_moatEvent) {
        try {
            String m_pkgName = "";
            try {
                // Looked up again on every dispatch rather than stored, and yields the app's own
                // package name.
                m_pkgName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            } catch (Exception e) {
                // the event is still dispatched with an empty package name
            }
            moatAdapter.dispatchEvent(a_videoObj, a_view, a_moatEvent, m_pkgName, adId);
        } catch (Exception e) {
        }
    }


    public void setPlayerVolume(Object a_MoatVideoObj, float a_volumePercent) {
        try {
            moatAdapter.setPlayerVolume(a_MoatVideoObj, a_volumePercent);
        } catch (Exception e) {
        }
    }

    public void setPlayerVolume(Object a_MoatVideoObj, VOLUME_EVENTS a_Volume_EVENTS) {
        try {
            moatAdapter.setPlayerVolume(a_MoatVideoObj, a_Volume_EVENTS);
        } catch (Exception e) {
        }
    }


   public enum VOLUME_EVENTS {
        MUTED,
        UNMUTED
    }
}
