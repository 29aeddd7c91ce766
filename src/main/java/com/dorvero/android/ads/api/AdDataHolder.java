package com.dorvero.android.ads.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.common.ClickThroughCallback;
import com.dorvero.android.ads.network.ImageDownloader;
import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.FileNameUtil;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.webview.WebViewFullscreenActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the popup's close-button listener, its dismiss listener, and the ControllerCallback that
 * receives the outcome of a full-screen open through onCallBack.
 */
public class AdDataHolder extends BaseAdController implements View.OnClickListener, PopupWindow.OnDismissListener,
        BaseAdController.ControllerCallback, Constants.MraidJsonKeys, Constants.VideoAdParameters {
    /**
     * Set in open just before the full-screen activity starts, and cleared in onCallBack on
     * success; it is static, so only the last opener is kept.
     */
    public static BaseAdController.ControllerCallback activeController;
    /**
     * The one configuration-change receiver for the process; dismissExpandView and an empty load
     * unregister it and set it to null.
     */
    public static ConfigurationReceiver activeReceiver;
    public RelativeLayout expandLayout;
    /**
     * Last properties accepted by setOrientationProperties; getOrientationProperties sends them to
     * the script again.
     */
    OrientationProperty orientationProperties;
    private boolean loaded;
    private ProgressBar progressBar;
    private int defaultOrientation = 0;
    private List<String> supportedFeatures;
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * The ad's WebView while it is out of adView in a popup; executeJavascript tries it first as
     * long as it has not been destroyed.
     */
    private DestroyableWebView adWebView;
    private int pendingDelay = 0;
    private int pendingFlags = 0;
    private int pendingState = 0;
    private int pendingOffset = 0;
    private int pendingCount = 0;
    private String backgroundColor = "#000000";
    private int widthOffset = 0;
    private int heightOffset = 0;
    /**
     * Stored by setResizeProperties and read only when a resize command arrives, so the ad must
     * set properties before it asks to resize.
     */
    private Map<String, Object> resizeProperties;
    private int frameIndex = 0;
    private String landscapeFrameId = "vmax_frame_land";
    private String portraitFrameId = "vmax_frame_port";
    /**
     * Handler(Callback) binds to the looper of the constructing thread, so AdDataHolder has to be
     * built on a thread that has a Looper; message 0 carries the response under the key
     * "response".
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                loadContent(msg.getData().getString("response"), getAdConfig().getHeaderMap());
            }
            return true;
        }
    });
    private ImageView closeButton;
    /**
     * Cleared by resize and by a custom-close request; it decides whether resizePopup shows the
     * close button and whether the back key may dismiss.
     */
    private boolean showCloseButton = true;
    /**
     * Set when this class forces an orientation, so that handleClose knows to put back adView's
     * previous orientation.
     */
    private boolean orientationLocked = false;
    /**
     * True after resize and false after expand; a resized popup does not count as an interaction
     * and does not send collapse or dismiss notices on close.
     */
    private boolean resizing = false;
    private boolean parserEnabled = true;
    /**
     * Each value has a matching "Set" flag, because WebSettings are changed only when the response
     * carried the header; a header value other than "1" still marks it set and applies false.
     */
    private boolean autoLaunchWindows = false;
    private boolean autoLaunchWindowsSet = false;
    private boolean manualMediaPlayback = false;
    private boolean manualMediaPlaybackSet = false;
    /**
     * Only the value "2", compared without case, prepends the caching script in loadContent.
     */
    private String cachingMode;
    /**
     * Stays -1 until getScreenOrientation runs; open passes it to the full-screen activity when
     * Unity is present.
     */
    private int unityOrientation = -1;
    private VmaxAdView adView;

    public AdDataHolder(String response, Map<String, String> headers,
                        AdLoadListener adLoadListener, VmaxAdView adView, String cacheMode) {
        this.adLoadListener = adLoadListener;
        this.adView = adView;
        this.cachingMode = cacheMode;
        // Headers are stored straight away; loadContent gets the headers separately, from
        // getAdConfig, when the message is handled.
        setResponseHeaders(headers);
        Bundle bundle = new Bundle();
        bundle.putString("response", response);
        // Loading is queued and not called directly, so a setParserEnabled or processAd call made
        // right after construction on the same looper thread still applies to this response.
        Message msg = messageHandler.obtainMessage(0);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    /**
     * Wraps view in the inflated expand layout inside a focusable PopupWindow of width by height,
     * and shows it over adView 200 ms later. It returns the popup's content view, or null after
     * calling willDismissAd when the host activity is gone or setup throws.
     */
    private View showExpandPopup(View view, int width, int height, boolean fullscreen) {
        Utility.showDebugLog("vmax", "MraidController showing popup");

        contentView = view;
        contentView.requestFocus();
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        // Only a real expand counts as a user interaction; a resize or a full-screen show does
        // not.
        if (!resizing && !fullscreen) {
            adView.didInteractWithAd();
        }


        expandLayout = (RelativeLayout) ((LayoutInflater) adView.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(
                adView.getContext().getResources().getIdentifier("vmax_mraid_expand_layout",
                        "layout", adView.getContext().getPackageName()), null);

        final Rect grandparentRect = new Rect();
        // Both calls fill the same Rect, so the left offset comes from contentView's visible area,
        // while the top offset is adView's top.
        view.getLocalVisibleRect(grandparentRect);
        contentView.getLocalVisibleRect(grandparentRect);
        contentView.setBackgroundColor(Color.parseColor("#00000000"));
        final int parentLeft = grandparentRect.left;
        final int parentTop = adView.getTop();
        // The cast assumes the popup content is a WebView; the settings change only if the
        // matching header was present.
        if (autoLaunchWindowsSet) {
            WebSettings webSettings = ((WebView) view).getSettings();
            webSettings.setJavaScriptCanOpenWindowsAutomatically(autoLaunchWindows);
        }
        // setMediaPlaybackRequiresUserGesture exists from API 17, so older devices keep the
        // default.
        if (manualMediaPlaybackSet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WebSettings webSettings = ((WebView) view).getSettings();
            webSettings.setMediaPlaybackRequiresUserGesture(manualMediaPlayback);
        }


        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(lp);
        // Index 0 puts the web view under the layout's other children, which resizePopup later
        // finds by id, such as the close button and the progress bar.
        expandLayout.addView(view, 0);
        popupWindow = new PopupWindow(expandLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.MATCH_PARENT, true);
        if (!fullscreen) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        // Any dismissal of the popup, however it happens, runs onDismiss and so handleClose.
        popupWindow.setOnDismissListener(this);
        popupWindow.getContentView().setFocusableInTouchMode(true);

        try {
            Context sContext;
            // A MutableContextWrapper is unwrapped to reach the hosting Activity; a context that
            // is not an Activity fails the cast, and the catch below dismisses the ad.
            if (adView.getContext() instanceof MutableContextWrapper) {
                sContext = ((MutableContextWrapper) adView.getContext()).getBaseContext();
            } else {
                sContext = adView.getContext();
            }
            WeakReference<Activity> weakTarget = new WeakReference<>((Activity) sContext);
            boolean isTargetActivityFinished = false;
            // Activity.isDestroyed exists from API 17; on older devices only isFinishing is
            // checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                isTargetActivityFinished = weakTarget.get().isDestroyed();
            if (adView != null) {
                adView.onAdView(2);
            }
            Utility.showInfoLog("vmax", "WeakReference Activity isTargetActivityFinished: " + isTargetActivityFinished);
            if (weakTarget.get() != null && !weakTarget.get().isFinishing() && !isTargetActivityFinished) {
                Utility.showInfoLog("vmax", "WeakReference Activity.");

                // The show is deferred 200 ms on the current thread's looper; if showAtLocation
                // throws, for example because the window is no longer valid, the ad is dismissed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Utility.showInfoLog("vmax", "showatlocation Activity." + parentLeft + " " + parentTop);

                            popupWindow.showAtLocation(adView, Gravity.CENTER, Utility.convertPixelsToDp(parentLeft),
                                    Utility.convertPixelsToDp(parentTop));

                        } catch (Exception e) {
                            Utility.showInfoLog("vmax", "WeakReference showAtLocation ." + e.getMessage());

                            adView.willDismissAd();
                        }
                    }
                }, 200);

            } else {
                // the hosting activity is gone, so the ad is dismissed instead
                Utility.showInfoLog("vmax", "Ad dismissed trying to show ad on finish of Activity.");
                adView.willDismissAd();

                return null;
            }
        } catch (Exception e) {
            Utility.showInfoLog("vmax", "WeakReference  ." + e.getMessage());
            adView.willDismissAd();
            return null;
        }


        // This is returned before the popup is actually on screen, because the show is still
        // pending in the handler.
        return popupWindow.getContentView();
    }

    /**
     * Acts only when adView's first child is a DestroyableWebView: it detaches that view, keeps it
     * in adWebView, and moves it into a popup of the given size. Any exception is swallowed, which
     * leaves things as they were when it happened.
     */
    private void resizePopup(int width, int height) {
        try {
            if (adView.getChildAt(0) instanceof DestroyableWebView) {
                adWebView = (DestroyableWebView) adView.getChildAt(0);
                adView.removeViewAt(0);
                View popupContent = showExpandPopup(adWebView, width, height, false);
                // A null result means the ad is already being dismissed, so the shared receiver
                // and refresh state are reset through dismissExpandView.
                if (popupContent == null) {
                    dismissExpandView();
                    return;
                }
                // uxType 0 pauses refresh while the popup is up; dismissExpandView and handleClose
                // resume it.
                if (adView != null && adView.getUxType() == 0)
                    adView.pauseRefreshForNative();
                ProgressBar progressBar = ((ProgressBar) popupContent.findViewById(adView.getContext().getResources()
                        .getIdentifier("pb_billBoard_progress", "id", adView.getContext().getPackageName())));
                progressBar.setVisibility(View.GONE);
                closeButton = ((ImageView) popupContent.findViewById(adView.getContext().getResources().getIdentifier("iv_close_button",
                        "id", adView.getContext().getPackageName())));
                // A visible close button sends clicks to onClick, which dismisses the popup.
                if (showCloseButton) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(this);
                } else
                    closeButton.setVisibility(View.GONE);


                if (getAdConfig() != null) {
                    // An orientation is forced only if the config resolves adView's requested
                    // orientation to something other than -1 and adView asks for a specific
                    // orientation.
                    if (getAdConfig().resolveOrientation(adView.getRequestedOrientation()) != -1 && adView.isSpecificOrientation())
                        applyOrientation(getAdConfig() != null ? getAdConfig().resolveOrientation(adView.getRequestedOrientation()) : 6);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * A null argument means adView's previous orientation. Outside Unity, the value
     * SCREEN_ORIENTATION_LANDSCAPE gives sensor landscape and every other value gives sensor
     * portrait. With Unity, the argument is ignored and the current screen orientation is locked
     * instead.
     */
    private void applyOrientation(Integer forceOrientation) {
        int currentOrientation = forceOrientation == null ? adView.getPreviousOrientation() : forceOrientation;

        if (VmaxAdView.isUnityPresent) {
            Utility.showInfoLog("vmax", "Unity orientation set for Ad");
            // updates unityOrientation from the current screen
            getScreenOrientation();
            ((Activity) adView.sContext).setRequestedOrientation(unityOrientation);
        } else {
            Utility.showInfoLog("vmax", "Native orientation set for Ad");
            if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ((Activity) adView.sContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else
                ((Activity) adView.sContext).setRequestedOrientation(ActivityInfo
                        .SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Recorded so that handleClose puts back the previous orientation.
        orientationLocked = true;
    }

    /**
     * Expects JSON shaped as {"functionName": name, "args": {...}}. "args" is read first, so if it
     * is missing the exception leaves functionName null. fromValue then gives UNSPECIFIED, which
     * no case handles, so the command does nothing.
     */
    private void handleCommand(JSONObject jsonObject) {
        Map<String, Object> paramsObject = new HashMap<String, Object>();
        String functionName = null;
        try {
            JSONObject params = jsonObject.getJSONObject("args");
            functionName = jsonObject.getString("functionName");
            if (params != null) {
                paramsObject = Utility.toMap(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MraidCommand command = MraidCommand.fromValue(functionName);
        switch (command) {
            case CLOSE:
                if (popupWindow != null && popupWindow.isShowing()) {
                    dismissExpandView();
                }
                break;
            case EXPAND:
                expand(paramsObject);
                break;
            case OPEN:
                open(paramsObject);
                break;
            case RESIZE:
                // Uses the map saved by an earlier setResizeProperties call, not this command's
                // args.
                resize(resizeProperties);
                break;
            case SET_RESIZE_PROPERTIES:
                setResizeProperties(paramsObject);
                break;
            case SUPPORTS:
                supports();
                break;
            case USECUSTOMCLOSE:
                setUseCustomClose(paramsObject);
                break;
            case PLAY_VIDEO:
                playVideo(paramsObject);
                break;
            case STORE_PICTURE:
                storePicture(paramsObject);
                break;
            case CREATE_CALENDAR_EVENT:
                createCalendarEvent(paramsObject);
                break;
            case SET_ORIENTATION_PROPERTIES:
                setOrientationProperties(paramsObject);
                break;
            case GET_ORIENTATION_PROPERTIES:
                if (orientationProperties != null) {
                    fireChangeEvent(orientationProperties);
                }
                break;


        }
    }

    /**
     * Needs a nested map under "orientationProperties" holding both "allowOrientationChange" and
     * "forceOrientation", and returns quietly without them. The event fires for any value, but
     * only "landscape" and "portrait" change the activity's orientation, using the fixed
     * orientations here rather than the sensor ones applyOrientation uses.
     */
    private void setOrientationProperties(Map<String, Object> paramsObject) {
        if (paramsObject != null && paramsObject.containsKey("orientationProperties")) {
            try {
                JSONObject jsonObject = new JSONObject((Map) paramsObject.get("orientationProperties"));
                if (!jsonObject.has("allowOrientationChange") ||
                        !jsonObject.has("forceOrientation"))
                    return;
                orientationProperties = OrientationProperty.create(jsonObject.getBoolean("allowOrientationChange"), jsonObject
                        .getString("forceOrientation"));
                fireChangeEvent(orientationProperties);
                if (!jsonObject.getString("forceOrientation").equals("none")) {
                    if (jsonObject.getString("forceOrientation").equals("landscape")) {
                        orientationLocked = true;
                        ((Activity) adView.sContext).setRequestedOrientation(ActivityInfo
                                .SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (jsonObject.getString("forceOrientation").equals
                            ("portrait")) {
                        orientationLocked = true;
                        ((Activity) adView.sContext).setRequestedOrientation(ActivityInfo
                                .SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a value equal to the String "true" hides the close button; any other value, including a
     * non-String one, shows it.
     */
    private void setUseCustomClose(Map<String, Object> paramsObject) {
        if (paramsObject != null && paramsObject.get("shouldUseCustomClose") != null)
            showCloseButton = !(paramsObject.get("shouldUseCustomClose").equals
                    ("true"));
    }

    private void setResizeProperties(Map<String, Object> paramsObject) {
        resizeProperties = paramsObject;
    }

    /**
     * Registers a fresh configuration receiver, so rotations during the expand report new sizes,
     * and clears resizing before the full-screen popup is built. A lockOrientation of "true" then
     * locks to adView's previous orientation through applyOrientation(null).
     */
    private void expand(Map<String, Object> paramsObject) {

        if (activeReceiver != null && activeReceiver.isRegistered())
            activeReceiver.unregister();
        activeReceiver = new ConfigurationReceiver();
        activeReceiver.register(adView.getContext());

        resizing = false;
        boolean orientationChange = false;
        if (paramsObject != null) {
            if (paramsObject.containsKey("shouldUseCustomClose")) {
                showCloseButton = !(paramsObject.get("shouldUseCustomClose")
                        .equals("true"));
            }
            if (paramsObject.containsKey("lockOrientation")) {
                orientationChange = paramsObject.get("lockOrientation").equals("true");
            }
        }
        resizePopup(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (orientationChange) {
            applyOrientation(null);
        }
        final DisplayMetrics displaymetrics = adView.getContext().getResources().getDisplayMetrics();
        final float widthDp = Utility.convertPixelsToDp(displaymetrics.widthPixels);
        final float heightDp = Utility.convertPixelsToDp(displaymetrics.heightPixels);
        // From KitKat on, the size event waits 200 ms, the same delay as the popup show in
        // showExpandPopup, while the expanded state is sent at once; older devices get both events
        // at once. Sizes are the whole display converted to dp.
        if (Utility.isKitkatandAbove()) {
            fireChangeEvent(StateProperty.create(VmaxAdView.AdState.EXPANDED));
            adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fireChangeEvent(SizeChangeProperty.create(widthDp, heightDp));
                    Utility.showDebugLog("vmax", "expand in 500ms " + SizeChangeProperty.create(widthDp, heightDp).toString());
                }
            }, 200);
        } else {
            fireChangeEvent(StateProperty.create(VmaxAdView.AdState.EXPANDED));

            fireChangeEvent(SizeChangeProperty.create(widthDp, heightDp));

        }
    }

    /**
     * Needs a "url". tel, sms and market URLs go to outside apps, or to a custom tab when the
     * helper returns a CustomTabsIntent, after a check that such an app exists, and stop quietly
     * otherwise. Any other scheme opens in WebViewFullscreenActivity, with this controller left in
     * activeController.
     */
    private void open(Map<String, Object> paramsObject) {
        Utility.showInfoLog("vmax", "HandleCommandOpen");
        if (paramsObject != null && paramsObject.get("url") != null) {
            String url = (String) paramsObject.get("url");
            Uri uri = Uri.parse(url);
            Object returnObject = Utility.handleChromeandExternalClick(adView.getContext(), uri.toString());
            Intent intent;
            boolean ischrometab = false;
            // The helper returns either an Intent or a CustomTabsIntent; anything that is not an
            // Intent is treated as a custom tab and its intent is used.
            if (returnObject != null && returnObject instanceof Intent) {
                intent = (Intent) returnObject;
            } else {
                ischrometab = true;
                intent = ((CustomTabsIntent) returnObject).intent;

            }
            String scheme = uri.getScheme();
            if ("tel".equals(scheme) || "sms".equals(scheme) || "market".equals(scheme)) {
                if ("sms".equals(uri.getScheme())) {
                    // Example: "sms:123;body=Hi%20there" sets the data to "sms:123" and the
                    // sms_body extra to "Hi there"; the 6 skips the length of ";body=".
                    if (uri.toString().contains(";")) {
                        String smsUrl = uri.toString();
                        uri = Uri.parse(smsUrl.substring(smsUrl.indexOf("sms:"), smsUrl.indexOf(";")));
                        intent.setData(uri);
                        if (smsUrl.contains(";body=")) {
                            String smsMessage = Uri.decode(smsUrl.substring(smsUrl.indexOf(";body=") + 6));
                            intent.putExtra("sms_body", smsMessage);
                        }
                        if (!IntentUtils.isSmsAvailable(adView.getContext())) {
                            return;
                        }
                    } else {
                        intent.setData(Uri.parse(uri.toString()));
                        if (!IntentUtils.isSmsAvailable(adView.getContext())) {
                            return;
                        }
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (ischrometab) {
                        ((CustomTabsIntent) returnObject).launchUrl(adView.getContext(), Uri.parse(uri.toString()));
                        return;
                    }
                } else if ("tel".equals(uri.getScheme())) {
                    if (!IntentUtils.isTelAvailable(adView.getContext())) {
                        return;
                    }
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (ischrometab) {
                        ((CustomTabsIntent) returnObject).launchUrl(adView.getContext(), Uri.parse(uri.toString()));
                        return;
                    }
                } else {
                    //opening play store through browser
                    Utility.showInfoLog("vmax", "HandleCommandOpen browser");
                    if (!IntentUtils.isBrowserAvailable(adView.getContext(), String.valueOf(uri))) {
                        return;
                    }
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (ischrometab) {
                        ((CustomTabsIntent) returnObject).launchUrl(adView.getContext(), Uri.parse(uri.toString()));
                        return;
                    }
                }
                adView.getContext().startActivity(intent);
            } else {
                Utility.showInfoLog("vmax", "HandleCommandOpen browser2");

                adView.didInteractWithAd();
                rememberUrl(url);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                if (VmaxAdView.isUnityPresent) {
                    Utility.showInfoLog("vmax", "Add Unity orientation value :" + unityOrientation);
                    bundle.putInt("unityOrientation", unityOrientation);
                }
                // The full-screen activity gets the orientation the config resolves from adView's
                // request, or UNSPECIFIED when there is no config.
                bundle.putInt("screen_orientation", getAdConfig() != null ? getAdConfig().resolveOrientation(adView.getRequestedOrientation()) : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                intent = new Intent(adView.getContext(), WebViewFullscreenActivity.class);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activeController = this;
                adView.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Expects the saved map to hold a "resizeProperties" map whose width and height are both
     * Strings or both Integers. Example: {"width":"320","height":"50"} builds a 320 by 50 popup
     * and reports RESIZED with size 320 by 50. A resize always hides the close button.
     */
    private void resize(Map<String, Object> paramsObject) {
        Utility.showInfoLog("vmax", "HandleCommandResize");
        if (paramsObject != null && paramsObject.get("resizeProperties") != null) {
            if (activeReceiver != null && activeReceiver.isRegistered())
                activeReceiver.unregister();
            activeReceiver = new ConfigurationReceiver();
            activeReceiver.register(adView.getContext());


            showCloseButton = false;
            HashMap resizePropertiesObject = (HashMap) paramsObject.get("resizeProperties");
            resizing = true;
            try {
                int w, h;
                // If only one of the two is a String, the Integer casts below throw
                // ClassCastException, which is caught, and nothing is resized.
                if (resizePropertiesObject.get("width") instanceof String
                        && resizePropertiesObject.get("height") instanceof String) {
                    w = Integer.valueOf((String) resizePropertiesObject.get("width"));
                    h = Integer.valueOf((String) resizePropertiesObject.get("height"));
                } else {
                    w = (Integer) resizePropertiesObject.get("width");
                    h = (Integer) resizePropertiesObject.get("height");
                }

                resizePopup(w, h);
                fireChangeEvent(StateProperty.create(VmaxAdView.AdState.RESIZED));
                fireChangeEvent(SizeChangeProperty.create(w, h));

            } catch (final NumberFormatException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works out the activity orientation from display rotation and size, so that devices whose
     * natural orientation is landscape map correctly. The result is stored in unityOrientation and
     * returned, or -1 when adView is null.
     */
    private int getScreenOrientation() {
        int rotation = 0;
        int orientation = -1;
        try {
            if (adView != null) {
                rotation = ((Activity) adView.sContext).getWindowManager().getDefaultDisplay()
                        .getRotation();
                int width;
                int height;

                final DisplayMetrics dm = new DisplayMetrics();
                ((android.app.Activity) adView.sContext).getWindowManager().getDefaultDisplay()
                        .getMetrics(dm);
                width = dm.widthPixels;
                height = dm.heightPixels;

                // Example: a phone at ROTATION_90 with width greater than height takes this
                // branch, giving LANDSCAPE. A landscape-natural tablet at ROTATION_90 has height
                // greater than width, takes the else branch, and gives PORTRAIT.
                if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
                        || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_180:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        case Surface.ROTATION_270:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        default:
                            Utility.showErrorLog("vmax",
                                    "Unknown screen orientation. Defaulting to " + "portrait.");
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                    }
                } else {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        case Surface.ROTATION_270:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        default:
                            Utility.showErrorLog("vmax",
                                    "Unknown screen orientation. Defaulting to " + "landscape.");
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                    }
                }
            }
            // An exception leaves unityOrientation unchanged but still returns whatever
            // orientation had been reached.
            Utility.showInfoLog("vmax", "getScreenOrientation" + orientation);
            unityOrientation = orientation;
        } catch (Exception e) {
        }
        return orientation;
    }

    /**
     * Acts only when all five of start, end, location, summary and description are present, and
     * starts the calendar intent that the helper builds from them.
     */
    private void createCalendarEvent(Map<String, Object> paramsObject) {
        if (paramsObject != null && paramsObject.get("start") != null && paramsObject
                .get("end") != null && paramsObject.get("location") != null
                && paramsObject.get("summary") != null && paramsObject.get("description") != null) {
            String startDate = (String) paramsObject.get("start");
            String endDate = (String) paramsObject.get("end");
            String location = (String) paramsObject.get("location");
            String summary = (String) paramsObject.get("summary");
            String description = (String) paramsObject.get("description");
            Intent intent = Utility.getCallenderEvent(startDate, endDate, location, summary,
                    description);
            adView.getContext().startActivity(intent);
        }
    }

    private void supports() {
    }

    private void playVideo(Map<String, Object> paramsObject) {
        if (paramsObject != null && paramsObject.get("uri") != null) {
            Uri uri = Uri.parse((String) paramsObject.get("uri"));
            Object returnObject = Utility.handleChromeandExternalClick(adView.getContext(), uri.toString());
            Intent intent;
            boolean ischrometab = false;
            if (returnObject != null && returnObject instanceof Intent) {
                intent = (Intent) returnObject;
            } else {
                ischrometab = true;
                intent = ((CustomTabsIntent) returnObject).intent;
            }

            intent.setDataAndType(uri, "video/*");
            if (ischrometab) {
                ((CustomTabsIntent) returnObject).launchUrl(adView.getContext(), uri);
            } else {
                adView.getContext().startActivity(intent);
            }
        }
    }

    /**
     * The saved file name comes from the URL. The image downloads asynchronously and is inserted
     * into the MediaStore images collection with an empty description, and download errors are
     * ignored.
     */
    private void storePicture(Map<String, Object> paramsObject) {
        if (paramsObject != null && paramsObject.get("uri") != null) {
            final String fileName = FileNameUtil.fromUrl((String) paramsObject.get("uri"));
            ImageDownloader imageDownloader = new ImageDownloader();
            imageDownloader.fetchImage(new NetworkRequest.SuccessListener<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bmp, Map<String, String> responseHeaders) {
                    MediaStore.Images.Media.insertImage(adView.getContext().getContentResolver(), bmp, fileName, "");

                }
            }, new NetworkRequest.ErrorListener() {
                @Override
                public void onError(Object errorObject) {
                }
            }, (String) paramsObject.get("uri"));
        }
    }

    /**
     * Sends the script screen size, supported features, placement type, viewability, the DEFAULT
     * state and the ad's current size, all in dp, and then the ready event, so the properties are
     * set before ready is sent. An exception along the way stops the sequence before ready.
     */
    public void fireInitialState() {
        try {
            final DisplayMetrics displaymetrics = adView.getContext().getResources().getDisplayMetrics();
            fireChangeEvent(ScreenSizeProperty.create(Utility.convertPixelsToDp(displaymetrics.widthPixels), Utility.convertPixelsToDp(displaymetrics.heightPixels)));
            fireChangeEvent(new FeatureSetBuilder().setTelAvailable(IntentUtils.isTelAvailable(adView.getContext())).setSmsAvailable(IntentUtils.isSmsAvailable(adView.getContext())).setCalendarAvailable(IntentUtils.isCalendarAvailable(adView.getContext())).setStorePictureAvailable(IntentUtils.isStorePictureSupported(adView.getContext())).setInlineVideo(true));
            fireChangeEvent(PlacementTypeProperty.create(adView.getPlacementType()));
            fireChangeEvent(ViewableProperty.create(true));
            fireChangeEvent(StateProperty.create(VmaxAdView.AdState.DEFAULT));
            fireChangeEvent(SizeChangeProperty.create(Utility.convertPixelsToDp(adView.getWidth()), Utility.convertPixelsToDp(adView.getHeight())));
            fireReadyEvent();
        } catch (Exception e) {
        }
    }

    public void fireChangeEvent(JsProperty jsProperty) {
        // The property's toString must give the members of a JavaScript object literal, because it
        // is wrapped in braces and passed as one argument.
        String script = "{" + jsProperty.toString() + "}";
        executeJavascript("window.mraidbridge.fireChangeEvent(" + script + ");");
    }

    public void handleMraidUrl(String url) {
        Utility.showInfoLog("vmax", "url in handleMraidJsCallBack in MraidAdController " + url);
        // the script sends the command's JSON URI-encoded
        String command = Uri.decode(url.substring(url.indexOf("mraid://") + 8));
        try {
            handleCommand(new JSONObject(command));
            nativeCallComplete(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the parser on, empty markup clears the stored response, drops the shared receiver and
     * reports null. Otherwise it reads the two header flags and, in caching mode "2", prepends the
     * caching script. With the parser off, the markup passes through unchanged, and only the empty
     * case is handled the same way.
     */
    public void loadContent(String data, Map<String, String> headers) {
        String html = data;
        Utility.showInfoLog("vmax", "mraid invokeParser " + parserEnabled);

        if (parserEnabled) {
            if (TextUtils.isEmpty(html)) {
                setResponse(null);
                if (activeReceiver != null) {
                    if (activeReceiver.isRegistered()) {
                        activeReceiver.unregister();
                    }

                    activeReceiver = null;
                }
                adLoadListener.onResponse(null);
                return;
            }
            if (headers != null && headers.containsKey("X-VSERV-AUTO-LAUNCH-WINDOWS") && !TextUtils.isEmpty(headers.get("X-VSERV-AUTO-LAUNCH-WINDOWS"))) {
                if (headers.get("X-VSERV-AUTO-LAUNCH-WINDOWS").equals("1")) {
                    autoLaunchWindows = true;
                }
                autoLaunchWindowsSet = true;
            }
            if (headers != null && headers.containsKey("X-VSERV-MANUAL-MEDIA-PLAYBACK") && !TextUtils.isEmpty(headers.get("X-VSERV-MANUAL-MEDIA-PLAYBACK"))) {
                if (headers.get("X-VSERV-MANUAL-MEDIA-PLAYBACK").equals("1")) {
                    manualMediaPlayback = true;
                }
                manualMediaPlaybackSet = true;
            }
            // tells the creative that caching is enabled
            if (cachingMode != null && cachingMode.equalsIgnoreCase("2"))
                html = "<script>var vservIsCachingEnabled=1;</script>" + data;
        } else {
            if (TextUtils.isEmpty(html)) {
                setResponse(null);
                if (activeReceiver != null) {
                    if (activeReceiver.isRegistered()) {
                        activeReceiver.unregister();
                    }

                    activeReceiver = null;
                }
                adLoadListener.onResponse(null);
                return;
            }
        }
        setResponse(html);
        adLoadListener.onResponse(html);
    }

    public void forwardRequest(String url, boolean custom, ClickThroughCallback callback) {
        adView.handleVmaxSchemeClick(url, custom, callback);
    }

    public void fireReadyEvent() {
        executeJavascript("window.mraidbridge.fireReadyEvent();");
    }

    public void nativeCallComplete(String command) {
        // JSONObject.quote makes the URL a quoted and escaped JavaScript string literal.
        executeJavascript("window.mraidbridge.nativeCallComplete(" + JSONObject.quote(command) + ");");
    }

    public void setSupportedFeatures(List<String> supportedFeatures) {
        this.supportedFeatures = supportedFeatures;
    }

    public void setParserEnabled(boolean parserEnabled) {
        this.parserEnabled = parserEnabled;
    }

    /**
     * Runs on every popup dismissal through onDismiss. It detaches adWebView from the popup, puts
     * back the previous orientation if this class locked it, and either re-adds the view to adView
     * at the configured image size or destroys it. Exceptions are swallowed.
     */
    public void handleClose() {
        try {
            Utility.showInfoLog("vmax", "HandleCommandClose");
            if (popupWindow == null) {
                return;
            }
            // From API 23 on, and only when not resizing, the dismiss or collapse notice is sent
            // here; below 23, onClick and onCallBack send willDismissAd themselves for uxType
            // other than 0.
            if (Utility.isMarshmallowandAbove() && !resizing) {
                if (adView.getUxType() != 0) {
                    Utility.showInfoLog("vmax", "HandleCommandClose willDismissAd");
                    adView.willDismissAd();
                } else if (adView.getUxType() == 0) {
                    Utility.showInfoLog("vmax", "HandleCommandClose onAdCollapsed");
                    adView.onAdCollapsed();
                }
                dismissExpandView();
            }
            ((ViewGroup) adWebView.getParent()).removeView(adWebView);
            if (orientationLocked) {
                orientationLocked = false;
                ((Activity) adView.sContext).setRequestedOrientation(adView
                        .getPreviousOrientation());
            }
            // The config's image size is in dp and is converted to pixels for the layout, while
            // the size event below reports the same values in dp.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utility
                    .convertDpToPixel(getAdConfig().getImageWidth()),
                    Utility.convertDpToPixel(getAdConfig().getImageHeight()));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // uxType 0 keeps the ad in place, so the view goes back into adView with the DEFAULT
            // state; any other type destroys the view.
            if (adView != null && adView.getUxType() == 0) {
                adView.addView(adWebView, lp);
                fireChangeEvent(StateProperty.create(VmaxAdView.AdState.DEFAULT));
                fireChangeEvent(SizeChangeProperty.create(getAdConfig().getImageWidth(), getAdConfig().getImageHeight()));
            } else {
                adWebView.setLayoutParams(lp);
                adWebView.stopLoading();
                adWebView.destroy();
            }
            if (adView != null && adView.getUxType() == 0) {
                adView.resumeRefreshForNative();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Targets adWebView while it is alive, otherwise adView's child 0 or child 1 if either is a
     * WebView; when none is found, the command is dropped. evaluateJavascript exists from KitKat
     * on, and older devices run the script as a javascript: URL.
     */
    @SuppressLint("NewApi")
    protected void executeJavascript(String command) {
        if (command != null) {
            try {
                if (adWebView != null && !adWebView.getIsDestroyed()) {
                    if (Utility.isKitkatandAbove())
                        adWebView.evaluateJavascript(command, null);
                    else
                        adWebView.loadUrl("javascript:" + command);
                } else if (adView != null && adView.getChildAt(0) instanceof WebView) {
                    if (Utility.isKitkatandAbove())
                        ((WebView) adView.getChildAt(0)).evaluateJavascript(command, null);
                    else
                        ((WebView) adView.getChildAt(0)).loadUrl("javascript:" + command);
                } else if (adView != null && adView.getChildAt(1) instanceof WebView) {
                    if (Utility.isKitkatandAbove())
                        ((WebView) adView.getChildAt(1)).evaluateJavascript(command, null);
                    else
                        ((WebView) adView.getChildAt(1)).loadUrl("javascript:" + command);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called from onCallBack on success. It attaches to the popup content's first child, which
     * showExpandPopup placed at index 0.
     */
    public void setBackKeyListener() {
        Utility.showInfoLog("vmax", "back key on webview");
        if (popupWindow != null) {
            if (((ViewGroup) popupWindow.getContentView()).getChildAt(0) != null) {
                ((ViewGroup) popupWindow.getContentView()).getChildAt(0).setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // A back press is always consumed here, but it dismisses only while the
                        // close button is visible, so with a custom close the back key does
                        // nothing.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            // back only dismisses while the close button is visible
                            if (closeButton.getVisibility() == (View.VISIBLE)) {
                                if (!resizing && adView.getUxType() != 0) {
                                    adView.willDismissAd();
                                } else if (!resizing && adView.getUxType() == 0) {
                                    adView.onAdCollapsed();
                                }
                                dismissExpandView();
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        Utility.showInfoLog("vmax", "onClick");
        // The close button's id is looked up by resource name, the same way resizePopup found it.
        if (v.getId() == adView.getContext().getResources().getIdentifier
                ("iv_close_button", "id", adView.getContext().getPackageName())) {
            if (adView.getUxType() != 0) {
                if (adView != null)
                    adView.onAdView(1);
                if (!Utility.isMarshmallowandAbove()) {
                    adView.willDismissAd();
                }
            } else if (adView.getUxType() == 0) {
                adView.onAdCollapsed();
            }
            dismissExpandView();
        }
    }

    @Override
    public void onCallBack(boolean sucess) {
        Utility.showInfoLog("vmax", "onCallBack : " + sucess);

        if (!sucess) {

            if (adView.getUxType() != 0) {
                if (!Utility.isMarshmallowandAbove()) {
                    adView.willDismissAd();
                }
            } else if (adView.getUxType() == 0 && !resizing) {
                adView.onAdCollapsed();
            }
            dismissExpandView();
        } else {
            setBackKeyListener();
            if (adView.getUxType() == 0 && !resizing) {
                adView.onAdCollapsed();
            }
            activeController = null;
        }

    }

    @Override
    public void onDismiss() {
        Utility.showInfoLog("vmax", "onDismiss");
        handleClose();
    }

    public void rememberUrl(String url) {
        if (adView != null) {
        }
    }

    public void hideProgressBar() {
        loaded = true;
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Dismisses and drops the popup, resumes refresh, and unregisters the shared receiver. Each
     * step checks for null first, so a repeat call does nothing to a popup that is already gone.
     */
    public void dismissExpandView() {
        Utility.showInfoLog("vmax", "dismissExpandView");
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (adView != null) {
            adView.dismissDummyPopupImmediat();
            Utility.showDebugLog("vmax", "Resuming Refresh");
            adView.resumeRefreshForNative();
        }
        if (activeReceiver != null) {
            if (activeReceiver.isRegistered()) {
                activeReceiver.unregister();
            }

            activeReceiver = null;
        }
    }

    public List<String> getSupportedFeatures() {
        return supportedFeatures;
    }

    /**
     * Holds the function names the script can send; matching is exact and case-sensitive, so
     * "usecustomclose" has to arrive in lower case.
     */
    enum MraidCommand {
        CLOSE("close"), EXPAND("expand"), USECUSTOMCLOSE("usecustomclose"), OPEN("open"), RESIZE
                ("resize"), GET_RESIZE_PROPERTIES("getResizeProperties"), GET_EXPAND_PROPERTIES
                ("getExpandProperties"), SET_RESIZE_PROPERTIES
                ("setResizeProperties"), SET_EXPAND_PROPERTIES("setExpandProperties"),
        SET_ORIENTATION_PROPERTIES("setOrientationProperties"), GET_ORIENTATION_PROPERTIES
                ("getOrientationProperties"), GET_PLACEMENT_TYPE("getPlacementType"), PLAY_VIDEO
                ("playVideo"), STORE_PICTURE("storePicture"), GET_CURRENT_POSITION
                ("getAdCurrentPosition"), GET_DEFAULT_POSITION
                ("getDefaultPosition"), GET_MAX_SIZE("getMaxSize"), SUPPORTS("supports"),
        GET_SCREEN_SIZE("getScreenSize"), CREATE_CALENDAR_EVENT("createCalendarEvent"),
        UNSPECIFIED("");
        private String value;

        MraidCommand(String value) {
            this.value = value;
        }

        /**
         * A linear scan over the values. A null name matches nothing, because String.equals(null)
         * is false, so both null and unknown names return UNSPECIFIED.
         */
        private static MraidCommand fromValue(String value) {
            MraidCommand[] mraidCommands = MraidCommand.values();
            for (MraidCommand mraidCommand : mraidCommands) {
                if (mraidCommand.value.equals(value)) {
                    return mraidCommand;
                }
            }
            return UNSPECIFIED;
        }

    }

    /**
     * An inner class, so it reports through this instance's adView and fireChangeEvent. The stored
     * context doubles as the registration flag, so register does nothing while already registered
     * and unregister does nothing when not registered.
     */
    public class ConfigurationReceiver extends BroadcastReceiver {
        private Context context;

        public void register(Context context) {
            try {
                if (!isRegistered()) {
                    this.context = context;

                    context.registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
                }
            } catch (Exception e) {
            }
        }

        public boolean isRegistered() {
            return context != null;
        }

        public void unregister() {
            try {
                if (isRegistered()) {
                    context.unregisterReceiver(this);
                    context = null;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast that arrives after unregister, while delivery is still in progress,
                // is ignored.
                if (!isRegistered()) {
                    return;
                }

                String action = intent.getAction();

                if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                    // The display size is read when the broadcast arrives. From KitKat on it is
                    // reported 200 ms later, as in expand; older devices get it at once.
                    final DisplayMetrics displaymetrics = adView.getContext().getResources().getDisplayMetrics();
                    final float widthDp = Utility.convertPixelsToDp(displaymetrics.widthPixels);
                    final float heightDp = Utility.convertPixelsToDp(displaymetrics.heightPixels);
                    if (Utility.isKitkatandAbove()) {
                        adView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fireChangeEvent(SizeChangeProperty.create(widthDp, heightDp));
                                Utility.showDebugLog("vmax", "onreceive onrientation change wifth :" + widthDp + "  height :" + heightDp);
                            }
                        }, 200);
                    } else
                        fireChangeEvent(SizeChangeProperty.create(widthDp, heightDp));
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sets whether the markup goes through the MRAID parser when the queued response is loaded.
     */
    public void processAd(boolean parse) {
        // Affects the response only if it runs before the queued constructor message is handled,
        // because loadContent reads the flag at that point.
        setParserEnabled(parse);
    }
}
