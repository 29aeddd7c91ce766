/*
 * Forwards ad-session and player calls to an optional partner class that is loaded and
 * instantiated by reflection, so callers can use it whether or not that class is present. A static
 * flag, set once from Utility.checkMOATCompatibility(), decides whether the constructor even tries
 * to load the class; the constructor then stores the Class and the instance it built. Every public
 * method first checks that flag and both stored fields, returning silently if any is missing, then
 * looks up the matching partner method by name and exact parameter types and invokes it.
 * Exceptions are printed or swallowed rather than thrown to the caller, so a call can quietly do
 * nothing.
 */
package com.dorvero.android.ads.mediation;

import android.app.Application;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import com.dorvero.android.ads.util.Utility;

import java.util.List;

public class VmaxMOATAdapter {
    /**
     * Evaluated once when the class initializes and shared by all instances; when false, the
     * constructor only logs and every method returns at its guard.
     */
    private static boolean moatCompatible = Utility.checkMOATCompatibility();

    /**
     * Both stay null unless construction succeeds; if forName succeeds but the constructor lookup
     * or newInstance fails, partnerClass is set while partnerInstance stays null, which the method
     * guards also reject.
     */
    private Class partnerClass = null;
    private Object partnerInstance = null;

    public VmaxMOATAdapter(Application app) {
        if (moatCompatible) {
            try {
                @SuppressWarnings("rawtypes")
                Class[] param = new Class[]{Application.class};

                // The partner must be reachable under this exact name and expose a public
                // constructor taking exactly Application, because getConstructor matches public
                // constructors only.
                this.partnerClass = Class.forName("com.dorvero.android.ads.mediation.partners.VmaxMOAT");
                this.partnerInstance = partnerClass.getConstructor(param).newInstance(app);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utility.showDebugLog("vmax", "MOAT dependency not available");
        }
    }

    public void changeTargetView(View view) {
        try {
            // The same three-part guard opens every public method here, so calls made after a
            // failed construction are no-ops.
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[]{View.class};
            try {
                // The method is looked up on every call; getDeclaredMethod sees only methods
                // declared on the partner class itself, and an exception thrown inside the partner
                // method arrives wrapped in InvocationTargetException and is caught here.
                partnerClass.getDeclaredMethod("changeTargetView", param).invoke(partnerInstance, view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the partner's recordCustomPlayerEvent, not to a method named dispatchEvent.
     */
    public void dispatchEvent(Object mediaObj, View adContainer, int moatEvent, String packageName, String adId) {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[]{Object.class, View.class, Integer.class, String.class, String.class};
            try {
                // moatEvent is boxed to Integer when passed to invoke, and the lookup uses
                // Integer.class, so the partner method must declare Integer rather than int.
                partnerClass.getDeclaredMethod("recordCustomPlayerEvent", param).invoke(partnerInstance, mediaObj, adContainer, moatEvent, packageName, adId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    public void displayStartTracking() {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[0];
            try {
                // Method.invoke accepts a null argument array for a method with no parameters; the
                // cast makes the null the array itself rather than a single null argument.
                partnerClass.getDeclaredMethod("displayStartTracking", param).invoke(partnerInstance, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void endDisplayAdSession() {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[0];
            try {
                partnerClass.getDeclaredMethod("endDisplayAdSession", param).invoke(partnerInstance, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endNativeAdSession() {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[0];
            try {
                partnerClass.getDeclaredMethod("endNativeAdSession", param).invoke(partnerInstance, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endVastAdSession() {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[0];
            try {
                partnerClass.getDeclaredMethod("endVastAdSession", param).invoke(partnerInstance, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void recordVastEvent(String eventName) {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[]{String.class};
            try {
                partnerClass.getDeclaredMethod("recordVastEvent", param).invoke(partnerInstance, eventName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The partner method must declare exactly WebView; an overload taking a subclass or a View
     * would not match this lookup.
     */
    public void registerDisplayAd(WebView webView) {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[]{WebView.class};
            try {
                partnerClass.getDeclaredMethod("registerDisplayAd", param).invoke(partnerInstance, webView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerNativeAdClick() {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[0];
            try {
                partnerClass.getDeclaredMethod("registerNativeAdClick", param).invoke(partnerInstance, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Volume is boxed to Float by invoke and unboxed again to fit the primitive float parameter
     * named by float.class in this lookup.
     */
    public void setPlayerVolume(Object mediaObj, float volume) {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }

            @SuppressWarnings("rawtypes")
            Class[] param = new Class[]{Object.class, float.class};
            try {
                partnerClass.getDeclaredMethod("setPlayerVolume", param).invoke(partnerInstance, mediaObj, volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resolves only to the partner's setPlayerVolume(Object, Enum), never the float version,
     * because the lookup uses exact parameter types rather than Java overload rules.
     */
    public void setPlayerVolume(Object mediaObj, Enum volume) {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }
            @SuppressWarnings("rawtypes")
            Class[] param = new Class[]{Object.class, Enum.class};
            try {
                partnerClass.getDeclaredMethod("setPlayerVolume", param).invoke(partnerInstance, mediaObj, volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Arguments pass through in the order view, ad ID, ad spot ID, campaign ID, which must match
     * the partner method's parameter order.
     */
    public void startNativeAdSession(View adView, String adId, String adSpotId, String campaignId) {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }

            @SuppressWarnings("rawtypes")
            Class[] param = new Class[]{View.class, String.class, String.class, String.class};
            try {
                partnerClass.getDeclaredMethod("startNativeAdSession", param).invoke(partnerInstance, adView, adId, adSpotId, campaignId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startVastAdSession(String adSpotId, MediaPlayer player, View adView, String adId, List<String> verificationScripts, String campaignId) {
        try {
            if (!moatCompatible || partnerClass == null || partnerInstance == null) {
                return;
            }

            @SuppressWarnings("rawtypes")
            Class[] param = new Class[]{String.class, MediaPlayer.class, View.class, String.class, List.class, String.class};
            try {
                partnerClass.getDeclaredMethod("startVastAdSession", param).invoke(partnerInstance, adSpotId, player, adView, adId, verificationScripts, campaignId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
