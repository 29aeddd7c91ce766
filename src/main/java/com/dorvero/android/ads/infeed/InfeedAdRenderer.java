/*
 * Renders a native ad into a fixed-size RelativeLayout slot and reports the outcome through a
 * NativeViewListener. renderAd sizes the slot from the screen class and any adspot size set
 * earlier, then attachNativeAd picks a path by ad type. Unified ads are registered directly on the
 * slot, and carousel ads are cancelled and reported as failed. Every other ad type inflates a
 * layout that registerAndShowNewsFeed fills with text, partner-specific labels and queued image
 * downloads, adds to the slot and registers for clicks. The fields are shared state across these
 * calls, so setAdspotSize and setListener must run before renderAd to take effect.
 */
package com.dorvero.android.ads.infeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.NativeImageDownloadListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds one native ad and the views built for it; each instance renders into the slot that
 * renderAd creates.
 */
public class InfeedAdRenderer {
    private Context context;
    private NativeAd nativeAd;
    /**
     * rootLayout is the inflated ad layout; container is the sized slot from renderAd, which
     * receives rootLayout and is the view handed to listener callbacks.
     */
    private RelativeLayout rootLayout, container;
    private ViewGroup.LayoutParams layoutParams;
    private TextView titleView, sponsoredView, adSourceView;
    ImageView bannerImage;
    private ImageView adChoiceIcon;
    LinearLayout elementContainer,adChoiceLayout;
    private VmaxAdView.AdspotSize adspotSize;
    private Button ctaButton;
    private FrameLayout iconLayout, mainImageLayout;
    private Class inmobiClass = null;
    private Object inmobiPrimaryView = null;
    private String title = "";
    private String ctaText = "";
    private String description = "";
    private NativeViewListener listener;
    private VmaxAdView vmaxAdView;
    /**
     * Created lazily by the queue methods and handed as a whole to ImageLoader once the layout is
     * filled.
     */
    private HashSet<NativeImageDownload> pendingDownloads;
	private String partner;
	/**
	 * Decides which view registerClickableViews treats as clickable; attachNativeAd sets it to
	 * false, so in the shown flows the CTA button is the one registered.
	 */
	private boolean bannerMode = false;
    private boolean inmobiLoaded;

    /**
     * The context comes from the ad view and the partner is read once here, so the partner
     * branches in registerAndShowNewsFeed use the value the ad had at construction.
     */
    public InfeedAdRenderer(VmaxAdView vmaxAdView, NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        context = vmaxAdView.getContext();
		partner = nativeAd.getNativeAdPartner();
 		this.vmaxAdView = vmaxAdView;
    }

    private void attachNativeAd(final RelativeLayout layout) {
        try {
			bannerMode=false;
            container = layout;
            Utility.showInfoLog("vmax", "Inside attachNativeAd");

            // Clears any earlier content so a second attach does not stack views inside the slot.
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }

            // A null ad or a null type leaves adType null, which falls through to the
            // layout-inflation branch.
            final String adType = (nativeAd != null && nativeAd.getNativeAdType() != null) ? nativeAd.getNativeAdType() : null;


            if (adType != null && adType.equals("UNIFIED_AD")) {
                container.setTag("Infeed");
				// For unified ads the slot itself serves as both ad view and container, and no
				// clickable list is passed.
				nativeAd.registerViewForInteraction(vmaxAdView, container, container, null);

                // new Handler() binds to the calling thread's looper; success is reported 1000 ms
                // later, and any exception from the listener is swallowed there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                listener.onAttachSuccess(container);
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 1000);
            }else if(adType != null && adType.equals("Inmobi Carousel")){
                // Carousel ads are not drawn; after the same 1000 ms delay the render is cancelled
                // and a failure message is sent.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(nativeAd!=null){
                                nativeAd.cancelRenderingNativeAd(vmaxAdView);
                            }
                            if (listener != null) {
                                listener.onAttachFailed("Cannot Render Inmobi carousel Ads in Vmax Infeed Container(320x80)");
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 1000);
            } else {
                // Wrap-content params used later when the inflated layout is added into the slot.
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                title = nativeAd.getTitle();
                ctaText = nativeAd.getCtaText();
                // The second description is preferred, and the first is used when it is null or
                // empty.
                description = nativeAd.getDesc2();

                if (description == null || TextUtils.isEmpty(description)) {
                    description = nativeAd.getDesc();
                }
                // This local shadows the container field; the field still refers to the slot
                // passed in.
                View container;


                // Layout choice: leaderboard size uses the 728x90 layout, standard banner the
                // compact one, and with no size a phone that is not a TV also gets the compact
                // one. A tablet or TV gets the 728x90 layout, or its main-image variant when the
                // main image URL is non-empty.
                if ((adspotSize != null) && (adspotSize == VmaxAdView.AdspotSize.LEADERBOARD_728x90)) {
                    Utility.showDebugLog("vmax", "rendering vmax_in_feed_728x90");
					 // getIdentifier resolves the layout by name at run time and returns 0 when it
					 // is missing, in which case inflate throws and the catch below reports the
					 // failure.
					 container = mInflater.inflate(context.getResources().getIdentifier("vmax_in_feed_728x90", "layout", context.getPackageName()), null, false);

                } else if ((adspotSize != null) && (adspotSize == VmaxAdView.AdspotSize.STANDARD_BANNER_320x50)) {
                    container = mInflater.inflate(context.getResources().getIdentifier("vmax_in_feed", "layout", context.getPackageName()), null, false);
                } else {
                    if (!isTabletScreen(context) && (Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION)) {
                        Utility.showDebugLog("vmax", "Mobile type");
                        container = mInflater.inflate(context.getResources().getIdentifier("vmax_in_feed", "layout", context.getPackageName()), null, false);
                    } else {
                        Utility.showDebugLog("vmax", "Tablet/STB type");

                        if (((nativeAd.getImageMain() != null) && (nativeAd.getImageMain().getUrl() != null))
                                && (!TextUtils.isEmpty(nativeAd.getImageMain().getUrl()))) {
                            container = mInflater.inflate(context.getResources().getIdentifier("vmax_in_feed_728x90_main_image", "layout", context.getPackageName()), null, false);
                        } else {
                            container = mInflater.inflate(context.getResources().getIdentifier("vmax_in_feed_728x90", "layout", context.getPackageName()), null, false);
                        }
                    }
                }

                // Each inflated layout's root must be a RelativeLayout; otherwise the cast throws
                // and the catch below handles it.
                registerAndShowNewsFeed((RelativeLayout) container);
            }
        } catch (Exception e) {
            Utility.showInfoLog("vmax", "Inside attachNativeAd Exception: " + e);
            e.printStackTrace();
            // Any failure while attaching cancels rendering on the ad and forwards the exception
            // message to the listener.
            if (nativeAd != null) {
                    nativeAd.cancelRenderingNativeAd(vmaxAdView);
            }
            if (listener != null) {
                listener.onAttachFailed(e.getMessage());
            }
        }
    }



    /**
     * Queues a GIF download drawn into a container rather than an ImageView, with an autoplay flag
     * and any asset bytes the ad already holds.
     */
    private void queueGifDownload(String url, ViewGroup elementContainer, boolean isAutoPlay, byte[] byteArray) {
        if (pendingDownloads == null)
            pendingDownloads = new HashSet<NativeImageDownload>();

        pendingDownloads.add(new NativeImageDownload(url, elementContainer, isAutoPlay, byteArray));
    }


    /**
     * Queues a still-image download into the given ImageView at the requested pixel size, passing
     * along any asset bytes the ad already holds.
     */
    private void queueImageDownload(String url, ImageView imageView, int requiredWidth, int requiredHeight, byte[] byteArray) {
        if (pendingDownloads == null)
            pendingDownloads = new HashSet<NativeImageDownload>();

        pendingDownloads.add(new NativeImageDownload(url, imageView, requiredWidth, requiredHeight, byteArray));
    }


    /**
     * The mask extracts the screen size class, so both the large and extra-large classes count as
     * a tablet while small and normal do not.
     */
    private boolean isTabletScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Builds the clickable-view list and registers the inflated root as both ad view and
     * container; errors are only printed so they do not stop rendering.
     */
    private void registerClickableViews() {
        try {
            List<View> clickableViews = new ArrayList<View>();

            if ((ctaButton != null) && (!bannerMode)) {
                //Register as ViewForInteraction
                clickableViews.add(ctaButton);
            }

            if ((bannerMode) && (bannerImage != null)) {
                //Register as ViewForInteraction
                clickableViews.add(bannerImage);
            }
            if(nativeAd != null)
			{
				nativeAd.registerViewForInteraction(vmaxAdView, rootLayout, rootLayout, clickableViews);
			}
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The parameter is the inflated layout, while this.container still refers to the slot;
     * attachNativeAd must already have set the slot, the text fields and layoutParams.
     */
    private void registerAndShowNewsFeed(RelativeLayout container) {
        try {
            Utility.showInfoLog("vmax", "Inside registerAndShowNewsFeed");

            rootLayout = container;


            // This local TextView shadows the description string field, which is why the text is
            // read through this.description further down.
            TextView description = (TextView) container.findViewById(context.getResources().getIdentifier("vmax_tv_desc", "id", context.getPackageName()));
            titleView = (TextView) container.findViewById(context.getResources().getIdentifier("vmax_tv_title", "id", context.getPackageName()));
            iconLayout = (FrameLayout) container.findViewById(context.getResources().getIdentifier("native_icon_layout", "id", context.getPackageName()));
            mainImageLayout = (FrameLayout) container.findViewById(context.getResources().getIdentifier("native_media_layout", "id", context.getPackageName()));
            adChoiceIcon = (ImageView) container.findViewById(context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));
            adChoiceLayout = (LinearLayout) container.findViewById(context.getResources().getIdentifier("vmax_adChoiceLayout", "id", context.getPackageName()));
            sponsoredView = (TextView) container.findViewById(context.getResources().getIdentifier("vmax_sponsored", "id", context.getPackageName()));
            adSourceView = (TextView) container.findViewById(context.getResources().getIdentifier("adSource", "id", context.getPackageName()));
            bannerImage = (ImageView) container.findViewById(context.getResources().getIdentifier("recoverBannerImage", "id", context.getPackageName()));
            elementContainer = (LinearLayout) container.findViewById(context.getResources().getIdentifier("infeedElementContainer", "id", context.getPackageName()));

            // adChoiceIcon and ctaButton are used without null checks, so every inflated layout is
            // expected to contain both ids; if one is missing, the catch at the end reports the
            // failure.
            adChoiceIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri url = Uri.parse(nativeAd.getAdChoiceUrl());
                    // The helper returns either a plain Intent or a CustomTabsIntent; the branch
                    // below records which one came back.
                    Object chromeTab = Utility.handleChromeandExternalClick(context, url.toString());
                    Intent intent = null;
                    boolean isIntent = true;
                    if (null != chromeTab && chromeTab instanceof Intent) {
                        isIntent = true;
                        intent = (Intent) chromeTab;
                    } else {
                        isIntent = false;
                        intent = ((CustomTabsIntent) chromeTab).intent;
                    }
                    // The data URI is set on the underlying intent before either launch route
                    // runs.
                    intent.setData(Uri.parse(url.toString()));

                    // A custom tab opens directly only from an Activity context; otherwise its
                    // inner intent is started like a plain one.
                    if (!isIntent && (context instanceof Activity)) {
                        Utility.showDebugLog("vmax", "Opening on chrometab");
                        CustomTabsIntent chromeIntent = (CustomTabsIntent) (chromeTab);
                        chromeIntent.launchUrl(context, Uri.parse(url.toString()));
                    } else {
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            });

            ctaButton = (Button) container.findViewById(context.getResources().getIdentifier("vmax_cta", "id", context.getPackageName()));

            if (titleView != null) {
                titleView.setText(title);
            }

            if (description != null) {
                description.setText(this.description);
            }

            // With no CTA text the button is removed from layout rather than left showing an empty
            // label.
            if ((ctaText != null) && (!TextUtils.isEmpty(ctaText))) {
                ctaButton.setText(ctaText);
            } else {
                //Hide Cta button
                ctaButton.setVisibility(View.GONE);
            }


            // The icon is loaded only when its URL is non-empty and the layout has an icon frame.
            if ((nativeAd.getIcon() != null) && (nativeAd.getIcon().getUrl() != null) && (!TextUtils.isEmpty(nativeAd.getIcon().getUrl()))) {


                if (iconLayout != null) {
                    String filePath = nativeAd.getIcon().getUrl();
                    // getPath drops the query string, so for a URL with path /img/a.GIF and query
                    // v=2 the name checked is derived from /img/a.GIF and, once lowercased,
                    // matches ".gif". A malformed URL throws and is handled by the outer catch.
                    URL url = new URL(filePath);
                    String file = url.getPath();
                    file = UrlUtils.getFileName(file);
                    Utility.showDebugLog("vmax", "File name = " + file);
                    if (file.toLowerCase().contains(".gif")) {
                        Utility.showDebugLog("vmax", "Icon URL is in GIF Format");
                        queueGifDownload(nativeAd.getIcon().getUrl(), iconLayout, true, nativeAd.getAssetByteArray("iconByteArray"));
                    } else {
                        // Replaces any earlier icon child with a fresh full-size ImageView, and
                        // the download asks for 48 by 48.
                        ImageView imageView = new ImageView(context);
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        iconLayout.removeAllViews();
                        iconLayout.addView(imageView, lp);
                        iconLayout.setVisibility(View.VISIBLE);

                        queueImageDownload(nativeAd.getIcon().getUrl(), imageView, 48, 48, nativeAd.getAssetByteArray("iconByteArray"));

                    }

                }

            }


            // Each partner string selects its own branding: labels hidden or shown, partner views
            // or images added, and a main image only in the final default branch.
            if (partner.equals("facebook")) {
                if (sponsoredView != null) {
                    sponsoredView.setVisibility(View.INVISIBLE);
                }
                if (adSourceView != null) {
                    adSourceView.setVisibility(View.GONE);
                }

                RelativeLayout adChoiceContainer = (RelativeLayout) nativeAd.getFBIcon();
                if (adChoiceContainer != null) {
                    // The partner's ad-choice view goes into the icon frame alongside any icon
                    // queued above.
                    iconLayout.addView(adChoiceContainer);

                }else
                    listener.onAttachFailed("FaceBook Icon element not fetched");
            } else if (partner.equals("inmobi")) {
                // Detects by reflection whether the optional partner SDK class is present, so the
                // renderer works without it on the classpath.
                try {
                    inmobiClass = Class.forName("com.inmobi.ads.InMobiNative");
                    inmobiLoaded = true;
                } catch (Exception e) {
                    inmobiLoaded = false;
                    inmobiClass = null;
                }

                if (inmobiLoaded) {
                    try {
                        inmobiPrimaryView = nativeAd.getImobiPrimaryView();
                    } catch (Exception e) {
                        inmobiPrimaryView = null;
                    }
                } else {
                    inmobiPrimaryView = null;
                }
                // Calls getPrimaryViewOfWidth(context, container, adChoiceLayout, 25) on the
                // partner object; if the class was not found, this throws and is caught locally,
                // so rendering goes on without the primary view.
                try {
                    Class[] paramTypes = {Context.class, View.class, ViewGroup.class, int.class};
                    Method methodPrimaryView = inmobiClass.getDeclaredMethod("getPrimaryViewOfWidth", paramTypes);
                    View primaryView = (View) methodPrimaryView.invoke(inmobiPrimaryView, context, container, adChoiceLayout, 25);

                    Utility.showInfoLog("vmax", "Inmobi media view to layout");
                    // A view can have only one parent, so it is detached first; otherwise addView
                    // would throw IllegalStateException.
                    if (primaryView.getParent() != null) {
                        ((ViewGroup) primaryView.getParent()).removeView(primaryView);
                    }
                    adChoiceLayout.removeAllViews();
                    adChoiceLayout.addView(primaryView);
                    adChoiceLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (partner.equals("flurry")) {
                if ((nativeAd.getImageAdChoice() != null) && (nativeAd.getImageAdChoice().getUrl() != null)
                        && (!TextUtils.isEmpty(nativeAd.getImageAdChoice().getUrl()))) {
                    // The ad-choice image is requested at 15 by 15 into the ad-choice icon view,
                    // which is then made visible.
                    queueImageDownload(nativeAd.getImageAdChoice().getUrl(), adChoiceIcon, 15, 15, nativeAd.getAssetByteArray("iconByteArray"));
                    adChoiceIcon.setVisibility(View.VISIBLE);
                }
                if (adSourceView != null && nativeAd.getSponsored() != null) {
                    adSourceView.setVisibility(View.VISIBLE);
                    adSourceView.setText(nativeAd.getSponsored());
                }
                // INVISIBLE keeps the label's space in the layout, unlike GONE.
                if (sponsoredView != null) {
                    sponsoredView.setVisibility(View.INVISIBLE);
                }
            } else if (partner.equals("appnext")) {
                // This branch queues no images of its own, so only a queued icon keeps the end of
                // the method from reporting insufficient elements.
                if (sponsoredView != null) {
                    sponsoredView.setVisibility(View.INVISIBLE);
                }
                if (adSourceView != null) {
                    adSourceView.setVisibility(View.GONE);
                }


            } else {
                // The default branch loads the main image at 320 by 200 (or as a GIF) and shows
                // the sponsored label.
                if ((nativeAd.getImageMain() != null) && (nativeAd.getImageMain().getUrl() != null) && (!TextUtils.isEmpty(nativeAd.getImageMain().getUrl()))) {
                    if (mainImageLayout != null) {

                        String filePath = nativeAd.getImageMain().getUrl();
                        URL url = new URL(filePath);
                        String file = url.getPath();
                        file = UrlUtils.getFileName(file);
                        Utility.showDebugLog("vmax", "File name = " + file);
                        if (file.toLowerCase().contains(".gif")) {
                            Utility.showDebugLog("vmax", "Main Image URL is in GIF Format");
                            queueGifDownload(nativeAd.getImageMain().getUrl(), mainImageLayout, true, nativeAd.getAssetByteArray("mainImageByteArray"));
                        } else {
                            ImageView imageView = new ImageView(context);
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            mainImageLayout.removeAllViews();
                            mainImageLayout.addView(imageView, lp);
                            mainImageLayout.setVisibility(View.VISIBLE);

                            queueImageDownload(nativeAd.getImageMain().getUrl(), imageView, 320, 200, nativeAd.getAssetByteArray("mainImageByteArray"));

                        }
                    }

                }

                if (sponsoredView != null) {
                    sponsoredView.setVisibility(View.VISIBLE);
                }

                if (adSourceView != null) {
                    adSourceView.setVisibility(View.GONE);
                }
            }


			
	
            //Adding to the parent Container
            this.container.addView(rootLayout, layoutParams);
			
           registerClickableViews();
           // For every partner except the first branch, the result depends on the downloads: a
           // non-empty queue runs ImageLoader and reports its done or error callback, while an
           // empty queue reports a failure. The first partner reports success at once and its
           // queued downloads are not started.
           if ((partner != null) && (!partner.equals("facebook"))) {
                if (pendingDownloads != null && pendingDownloads.size() != 0) {
                    ImageLoader imageLoader = new ImageLoader(pendingDownloads, context);
                    imageLoader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                        @Override
                        public void onTaskDone() {
                            if (listener != null) {
                                listener.onAttachSuccess(InfeedAdRenderer.this.container);
                            }
                        }

                        @Override
                        public void onTaskError() {
                            if (listener != null) {
                                listener.onAttachFailed("Native ad rendition error");
                            }
                        }
                    });
                    imageLoader.execute();
                } else {
                    if (listener != null) {
                        listener.onAttachFailed("Insufficient element for Native Ad");
                    }
                }
            } else {
                if (listener != null) {
                    listener.onAttachSuccess(this.container);
                }
            }


        } catch (Exception e) {
            Utility.showInfoLog("vmax", "Inside registerAndShowNewsFeed Exception: " + e);
            e.printStackTrace();
            // Same failure handling as attachNativeAd: cancel rendering and forward the exception
            // message.
            if (nativeAd != null) {
                    nativeAd.cancelRenderingNativeAd(vmaxAdView);
            }if (listener != null) {
                listener.onAttachFailed(e.getMessage());
            }
        }

    }


    /**
     * Picks the slot size in dp: 320x50 by default, 728x90 on tablets, then overridden by an
     * explicit adspot size. For example, a tablet with the standard banner size set gets 320x50.
     */
    public void renderAd() {
        try {
            int defaultAdspotSizeWidthDp =  320;
            int defaultAdspotSizeHeightDp =  50;

 
            //Standard size 728x90 for tablets
            if (isTabletScreen(context)) {
                defaultAdspotSizeWidthDp = 728;
                defaultAdspotSizeHeightDp = 90;
            }

            int requestedAdspotSizeWidthDp = defaultAdspotSizeWidthDp;
            int requestedAdspotSizeHeightDp = defaultAdspotSizeHeightDp;

            //Custom ad size
            if ((adspotSize != null) && (adspotSize == VmaxAdView.AdspotSize.LEADERBOARD_728x90)) {
                requestedAdspotSizeWidthDp = 728;
                requestedAdspotSizeHeightDp = 90;
 
            } else if ((adspotSize != null) && (adspotSize == VmaxAdView.AdspotSize.STANDARD_BANNER_320x50)) {
                requestedAdspotSizeWidthDp = 320;
                requestedAdspotSizeHeightDp = 50;
            }
            // Both dimensions go through Utility.convertDpToPixel, so the slot has an exact pixel
            // size and not a wrap-content one.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Utility.convertDpToPixel(requestedAdspotSizeWidthDp), Utility.convertDpToPixel(requestedAdspotSizeHeightDp));
            RelativeLayout adSlot = new RelativeLayout(context);
            adSlot.setLayoutParams(params);

            attachNativeAd(adSlot);
        } catch (Exception e) {
            e.printStackTrace();
            if (nativeAd != null) {
                    nativeAd.cancelRenderingNativeAd(vmaxAdView);
            }
            if (listener != null) {
                listener.onAttachFailed(e.getMessage());
            }
        }
    }

    /**
     * Read both by renderAd for sizing and by attachNativeAd for choosing the layout, so it must
     * be set before renderAd.
     */
    public void setAdspotSize(VmaxAdView.AdspotSize size) {
        adspotSize = size;
    }


    /**
     * May stay null; callbacks check for null before calling it, except the missing-partner-icon
     * path.
     */
    public void setListener(NativeViewListener listener) {
        this.listener = listener;
    }
}
