/*
 * Shows a native ad full screen. onCreate takes the ad, its ad view and the listener from the
 * shared NativeViewHolder, reads the layout ids, close delay and screen flags from the intent
 * extras, and picks a built-in or caller-supplied layout for the orientation. It then calls
 * initCloseButton and attachNativeAd, in that order. attachNativeAd copies the ad's text and
 * partner views into fields, and registerAndShowNativeInterstitial binds them to tagged views,
 * places a media view or a downloaded main image, starts the image downloads and reports success
 * or failure to the listener. Skip, back, attach failures and onDestroy all end in closeAd, whose
 * flag makes its work run once, and onConfigurationChanged repeats the layout, close-button and
 * attach steps.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Activity to render Native Ad (Ad will have title, description, image and
 * click links)
 **/

public class FullscreenNativeAdActivity extends Activity {

    /**
     * Shared holder the ad, ad view and listener are read from in onCreate; closeAd resets it when
     * the screen closes.
     */
    private NativeViewHolder adProvider;
    private NativeViewListener viewListener;
    private RelativeLayout rootLayout, mediaLayout;
    private RelativeLayout fbIconLayout;
    private FrameLayout iconLayout, adChoiceLayout;
    private TextView titleView, descriptionView, description2View, addressView,
            likesView, downloadsView, priceView, phoneView, displayUrlView, adSourceView, skipButton,
            badgeView;
    /**
     * Original label of the skip view, captured in initCloseButton before the countdown overwrites
     * the view's text; onTick builds every countdown label from it.
     */
    String skipText = "";
    private Button ctaButton;
    private RatingBar ratingBar;
    private ProgressBar progressBar;
    private CountDownTimer skipTimer;
    /**
     * Caller-supplied layout resources from the intent extras; -1 means no custom layout for that
     * orientation, which drives the orientation rules in onCreate and the early return in
     * inflateLayout.
     */
    private int portraitLayoutId, landscapeLayoutId;
    /**
     * Ad text copied in attachNativeAd; registerAndShowNativeInterstitial shows a view only when
     * its string is non-null and non-empty, so the "" defaults hide every field until an ad fills
     * them.
     */
    private String title = "", ctaText = "", desc = "", desc2 = "", address = "", likes = "",
            downloads = "", price = "", salePrice = "", formattedPrice = "", phone = "", displayUrl = "", rating = "";
    /**
     * True while the close countdown runs; onBackPressed and dispatchKeyEvent ignore close
     * requests while it is set, and onFinish or showSkipButton clear it.
     */
    private boolean skipCountingDown = false;
    private LinearLayout likeLayout, downloadsLayout;

    private VmaxAdView adView;
    private NativeAd nativeAd;
    private String adPartner;

    /**
     * Results of the reflective class checks in onCreate; hasFbMediaViewClass and hasInmobiClass
     * decide whether attachNativeAd asks the ad for the matching partner view at all.
     */
    private Class fbMediaViewClass = null;
    private Object fbMediaView = null, mediaViewObj = null;
    private Object inmobiPrimaryView = null;
    private Class inmobiNativeClass = null;
    private VmaxNativeMediaView vmaxMediaView = null;
    private Bundle extras;

    /**
     * Orientation the media sizing and landscape trimming check: the current orientation from
     * onCreate, or after a rotation in auto mode PORTRAIT or 0 (ORIENTATION_UNDEFINED) for
     * landscape, so the 1.91 resize runs only in portrait.
     */
    private int orientationMode = 0;
    /**
     * Seconds left before the ad may be closed; each countdown tick lowers it by one, so a
     * rotation restarts the countdown from what remains rather than from the extra's value.
     */
    private int closeDelay = 0;
    private boolean adReady = true;
    /**
     * One-shot guards so onAttachSuccess fires at most once per screen, even when
     * onConfigurationChanged runs attachNativeAd again; once false they stay false.
     */
    private boolean successNotifiedUnified = true;
    /**
     * closing starts true and closeAd sets it false on its first run, so later calls from
     * onDestroy, back presses or key events do nothing.
     */
    private boolean successNotifiedRegular = true, closing = true;
    /**
     * Left, top, right and bottom compound drawables of the skip view, saved in initCloseButton
     * and removed during the countdown, then put back when the button becomes usable.
     */
    private Drawable[] skipDrawables;
    /**
     * orientationAuto means no custom layouts were given and the built-in layouts are used;
     * orientationForced means the activity was locked to one orientation, so a rotation needs no
     * new custom layout.
     */
    private boolean orientationAuto = true, orientationForced = false, hasFbMediaViewClass, hasInmobiClass;
    /**
     * Set by bindSkipClick so onFinish and showSkipButton attach the click listener only once;
     * onConfigurationChanged clears it because the rebuilt layout holds a new skip view.
     */
    private boolean skipClickBound = false;
    /**
     * Pending image downloads, created lazily by queueImageDownload and handed whole to
     * ImageLoader; null or empty means nothing was queued, which registerAndShowNativeInterstitial
     * treats as a failed ad for most partners.
     */
    private HashSet<NativeImageDownload> imageDownloads;


    // Display count value ignoring if contains decimal value
    private String formatCount(String count) {
        String returnString;
        try {
            // Long.parseLong throws for text such as "4.5" or "", and the catch returns that text
            // as it is. Integer division drops the remainder, so 1999 gives "1K", 2500000 gives
            // "2M" and 3000000000 gives "3B"; values below 1000, negatives included, are returned
            // unchanged.
            long number = Long.parseLong(count);

            if (number < 1000) {
                returnString = number + "";
            } else if (number >= 1000 && number < 1000000) {
                long prefix = number / 1000;
                returnString = prefix + "K";
            } else if (number >= 1000000 && number < 1000000000) {
                long prefix = number / 1000000;
                returnString = prefix + "M";
            } else if (number < 1000000000) {
                returnString = number + "";
            } else {
                long prefix = number / 1000000000;
                returnString = prefix + "B";
            }
        } catch (Exception e) {
            returnString = count + "";
        }
        return returnString;
    }

    // Function to inflate matching root element to current orientation
    private void inflateLayout(int orientation) {
        RelativeLayout view;
        // The inflated custom layout replaces whatever rootLayout holds, so the custom design sits
        // inside the built-in root container found by its resource id.
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Only the layout id matching the orientation is used; when that id is -1, or the
        // orientation is neither portrait nor landscape, the method returns and rootLayout keeps
        // its current children.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeLayoutId != -1) {
            view = (RelativeLayout) li.inflate(landscapeLayoutId, null);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && portraitLayoutId != -1) {
            view = (RelativeLayout) li.inflate(portraitLayoutId, null);
        } else {
            return;
        }
        // Inflating with a null parent drops the layout's own root parameters, so explicit
        // MATCH_PARENT params are given here to fill the root.
        rootLayout.removeAllViews();
        rootLayout.addView(view, params);
    }

    // To add ImageUrl to queue for async downloading
    private void queueImageDownload(String url, ViewGroup layout, boolean isGif, byte[] bytes) {
        // Queues a download whose result goes into a container; isGif marks an animated image, and
        // bytes carries image data the ad may already hold, passed along with the URL.
        if (imageDownloads == null) {
            imageDownloads = new HashSet<NativeImageDownload>();
        }
        imageDownloads.add(new NativeImageDownload(url, layout, isGif, bytes));
    }

    /**
     * Variant for a plain image view, with the requested decode size in pixels (80 by 80 for
     * icons, 320 by 200 for main images, 15 by 15 for ad-choice marks); a failure to queue is only
     * logged, and that image is skipped.
     */
    private void queueImageDownload(String url, ImageView imgView, int reqWidth, int reqHeight, byte[] bytes) {
        try {
            if (imageDownloads == null) {
                imageDownloads = new HashSet<NativeImageDownload>();
            }
            imageDownloads.add(new NativeImageDownload(url, imgView, reqWidth, reqHeight, bytes));
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "addImgDownloadUrl: " + e.getMessage());
        }
    }

    // Device Type for Rendition
    private boolean isTablet(Context context) {
        // Screens whose size class is LARGE or XLARGE count as tablets and get the tablet layouts.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Entry point for rendering, called once from onCreate and again after each configuration
     * change. Carousel ads fail after one second, "UNIFIED_AD" ads register the whole root and
     * report success after one second, and every other type fills the fields and goes on to
     * registerAndShowNativeInterstitial. Any exception cancels rendering on the ad, closes the
     * screen and passes the message to onAttachFailed.
     */
    private void attachNativeAd() {


        try {
            Utility.showInfoLog("vmax", "Inside attachNativeAd");

            // Centered spinner shown until the images have loaded; the success paths in
            // registerAndShowNativeInterstitial hide it.
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootLayout.addView(progressBar, params);

            String adType = (nativeAd!= null && nativeAd.getNativeAdType() != null) ? nativeAd.getNativeAdType() : null;
            // Carousel ads cannot be shown in this format. The failure is posted one second later
            // on the main thread, and closing and onAttachFailed happen only when a listener
            // exists.
            if (adType != null && adType.equals("Inmobi Carousel")) {
                Handler errorHandler = new Handler();
                errorHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (nativeAd != null) {
                                nativeAd.cancelRenderingNativeAd(adView);
                            }
                            if (viewListener != null) {
                                closeAd();
                                viewListener.onAttachFailed("Cannot Render Inmobi carousel Ads in Vmax Native Interstitial format");
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 1000);
                return;
            }


            else if(adType != null && adType.equals("UNIFIED_AD"))
            {

                // The root's tag tells the ad which kind of layout it is registering: the built-in
                // layout in auto mode, a caller-supplied one otherwise.
                if(orientationAuto)
                    rootLayout.setTag("NativeInterstitial");
                else
                    rootLayout.setTag("CustomNativeInterstitial");

                // The root is passed both as the container and as the clickable area, with no
                // separate list of clickable views.
                nativeAd.registerViewForInteraction(adView,rootLayout,rootLayout,null);


                // Success is reported one second after registration; successNotifiedUnified keeps
                // a later call from onConfigurationChanged from reporting again.
                android.os.Handler successHandler = new android.os.Handler();
                successHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (viewListener != null) {

                                if (successNotifiedUnified) {
                                    successNotifiedUnified = false;
                                    viewListener.onAttachSuccess(rootLayout);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
                return;

            }

            title = nativeAd.getTitle();
            ctaText = nativeAd.getCtaText();
            desc = nativeAd.getDesc();
            desc2 = nativeAd.getDesc2();
            address = nativeAd.getAddress();

            likes = nativeAd.getLikes();
            downloads = nativeAd.getDownloads();

            price = nativeAd.getPrice();
            salePrice = nativeAd.getSalePrice();

            // Builds the price text: both values give "price / sale", for example "1200" and "999"
            // give "1K / 999", and either one alone is formatted by itself. With neither,
            // formattedPrice keeps its previous value, which starts as "".
            if (price != null && !TextUtils.isEmpty(price) && salePrice != null && !TextUtils.isEmpty(salePrice)) {
                formattedPrice = formatCount(price) + " / " + formatCount(salePrice);
            }
            else if(price != null && !TextUtils.isEmpty(price) && (salePrice == null || TextUtils.isEmpty(salePrice)))
            {
                formattedPrice = formatCount(price);
            }
            else if(salePrice != null && !TextUtils.isEmpty(salePrice) && (price == null || TextUtils.isEmpty(price)))
            {
                formattedPrice = formatCount(salePrice);
            }





            phone = nativeAd.getPhone();
            displayUrl = nativeAd.getDisplayurl();
            rating = nativeAd.getRating();


            // The partner media view is requested only when its class was found by reflection in
            // onCreate; any failure leaves mediaViewObj null, so the partner's branch in
            // registerAndShowNativeInterstitial is skipped.
            if (hasFbMediaViewClass) {
                try {
                    mediaViewObj = nativeAd.getMediaView();
                } catch (Exception e) {
                    mediaViewObj = null;
                }
            } else {
                mediaViewObj = null;
            }
            // Same rule for the partner primary view: it is requested only when the class lookup
            // in onCreate succeeded, and it is null otherwise.
            if (hasInmobiClass) {
                try {
                    inmobiPrimaryView = nativeAd.getImobiPrimaryView();

                } catch (Exception e) {
                    inmobiPrimaryView = null;
                }
            } else {
                inmobiPrimaryView = null;
            }
            registerAndShowNativeInterstitial();

        } catch (Exception e) {
            // A failure anywhere in attaching cancels rendering on the ad view, then closes the
            // screen and reports the message, but only when a listener exists.
            Utility.showErrorLog("vmax", "attachNativeAd: " + e.getMessage());
            if (nativeAd != null) {
                nativeAd.cancelRenderingNativeAd(adView);
            }
            if (viewListener != null) {
                closeAd();
                viewListener.onAttachFailed(e.getMessage());
            }
        }
    }

    /**
     * Prepares the skip view found by its tag in the current layout. A closeTime of zero or more
     * starts a countdown of that many seconds; a negative value binds the close action at once and
     * hides the view until showSkipButton reveals it. Must run after the layout is in place and
     * before attachNativeAd, because the "appnext" branch there moves this same view.
     */
    private void initCloseButton(int closeTime) {
        try {

            skipButton = (TextView) rootLayout.findViewWithTag("NativeAdSkipElement");

            if(skipButton != null)
            {

                // On a television in auto mode, the back-arrow drawable from the app's resources
                // is set as the right-hand icon, sized to its own bounds because
                // setCompoundDrawables uses the bounds as given.
                if(orientationAuto && Utility.getCurrentModeType(this) == Configuration.UI_MODE_TYPE_TELEVISION)
                {
                    Drawable backArrow = getResources().getDrawable(getResources().getIdentifier("vmax_back_arrow", "drawable", getPackageName()));
                    int height = backArrow.getIntrinsicHeight();
                    int width = backArrow.getIntrinsicWidth();
                    backArrow.setBounds(0,0,width,height);
                    Utility.showDebugLog("vmax", "Back Arrow : "+ getResources().getDrawable(getResources().getIdentifier("vmax_back_arrow", "drawable", getPackageName())));
                    skipButton.setCompoundDrawables(null,null,backArrow,null);
                }
                // The icons are saved and then cleared, so no icon shows during the countdown;
                // onFinish or showSkipButton put them back.
                if(skipButton.getCompoundDrawables() != null)
                {
                    skipDrawables = skipButton.getCompoundDrawables();
                }
                skipButton.setCompoundDrawables(null,null,null,null);
            }

            // The label is read before any countdown text replaces it, so a "SKIP_COUNTER"
            // placeholder in it survives for every tick.
            if (skipButton != null && skipButton.getText() != null) {
                skipText = skipButton.getText().toString();
            }
            // Show counter for closeTime seconds otherwise and set onclick
            // listener
            if (closeTime >= 0) {
                // skipCountingDown blocks the back key and television keys until onFinish clears
                // it.
                skipCountingDown = true;
                showSkipCountdown(closeTime);
            } else {

                // The listener is bound at once, but the view is hidden; it appears only when
                // showSkipButton runs, for example when the media view reports the video has
                // ended.
                bindSkipClick();

                if (skipButton != null) {
                    skipButton.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            Utility.showErrorLog("vmax", "initCLoseBtn: " + e.getMessage());
        }
    }

    /**
     * Binds the copied ad fields to tagged views, places the media, queues image downloads and
     * registers the click area, then reports the result. Views are found by tag inside rootLayout,
     * so a custom layout must use the same tags. A missing ad-choice container or an unparseable
     * rating throws, which ends in the catch below and fails the whole ad.
     */
    private void registerAndShowNativeInterstitial() {
        int height;
        int width = 0;
        try {
            // A media layout missing from the layout leaves every media branch below skipped, and
            // the main-image fallback then fails the ad.
            mediaLayout = (RelativeLayout) rootLayout.findViewWithTag("NativeMediaLayout");
            try {
                height = 0;
                // Media area keeps a 1.91:1 ratio of the screen width in portrait
                if (orientationMode == Configuration.ORIENTATION_PORTRAIT) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    width = metrics.widthPixels;
                    // In portrait the media area's height is set from the screen width at a 1.91:1
                    // ratio, for example 1080 pixels wide gives 1080 / 1.91 = 565.4, stored as
                    // 565. In other orientations width stays 0, and that 0 is what the reflective
                    // primary-view call receives.
                    height = (int) (width / 1.91);
                    try {

                        if (mediaLayout != null) {
                            mediaLayout.getLayoutParams().height = height;
                            mediaLayout.requestLayout();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            iconLayout = (FrameLayout) rootLayout.findViewWithTag("NativeIconLayout");
            // The badge and the like and download containers are looked up by resource id across
            // the whole window, not by tag inside rootLayout like the other views.
            badgeView = (TextView) findViewById(getResources().getIdentifier("vmax_ad_badge", "id", getPackageName()));
            titleView = (TextView) rootLayout.findViewWithTag("NativeTitle");
            likesView = (TextView) rootLayout.findViewWithTag("Likes");
            likeLayout = (LinearLayout) findViewById(getResources().getIdentifier("vmax_like_layout", "id", getPackageName()));
            downloadsView = (TextView) rootLayout.findViewWithTag("Downloads");
            downloadsLayout = (LinearLayout) findViewById(getResources().getIdentifier("vmax_downloads_layout", "id", getPackageName()));
            priceView = (TextView) rootLayout.findViewWithTag("Price");

            phoneView = (TextView) rootLayout.findViewWithTag("Phone");
            displayUrlView = (TextView) rootLayout.findViewWithTag("DisplayUrl");

            ctaButton = (Button) rootLayout.findViewWithTag("NativeCTA");

            adSourceView = (TextView) rootLayout.findViewWithTag("AdSource");

            adChoiceLayout = (FrameLayout) rootLayout.findViewWithTag("NativeAdchoice");
            // A fresh image view for the ad-choice mark replaces anything already in the
            // container, so re-running after a rotation does not stack marks.
            final ImageView adChoiceImage = new ImageView(this);
            adChoiceImage.setTag("AdChoiceImage");
            adChoiceImage.setVisibility(View.VISIBLE);
            adChoiceLayout.removeAllViews();
            adChoiceLayout.addView(adChoiceImage);
            adChoiceLayout.setVisibility(View.VISIBLE);
            // Opens the ad's ad-choice URL when the mark is tapped.
            adChoiceImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Uri uriUrl = Uri.parse(nativeAd.getAdChoiceUrl());
                    // The helper returns either a plain Intent, which is started in a new task, or
                    // a custom tab intent, which is launched with the URL; the code treats any
                    // value that is not an Intent as a custom tab intent.
                    Object returnedIntent = Utility.handleChromeandExternalClick(FullscreenNativeAdActivity.this, uriUrl.toString());
                    Intent browserIntent;
                    boolean isChromeTab = false;
                    if (returnedIntent != null && returnedIntent instanceof Intent) {
                        isChromeTab = false;
                        browserIntent = (Intent) returnedIntent;
                    } else {
                        isChromeTab = true;
                        CustomTabsIntent cct = (CustomTabsIntent) returnedIntent;
                        browserIntent = cct.intent;
                    }
                    // The URL is also set as the data of the custom tab's inner intent before it
                    // is launched.
                    browserIntent.setData(Uri.parse(uriUrl.toString()));
                    if (isChromeTab) {
                        Utility.showDebugLog("vmax", "Opening on chrometab");
                        ((CustomTabsIntent) returnedIntent).launchUrl(FullscreenNativeAdActivity.this, Uri.parse(uriUrl.toString()));
                    } else {
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    }
                }
            });

            descriptionView = (TextView) rootLayout.findViewWithTag("NativeDescription");
            description2View = (TextView) rootLayout.findViewWithTag("NativeDescription2");
            addressView = (TextView) rootLayout.findViewWithTag("Address");
            ratingBar = (RatingBar) rootLayout.findViewWithTag("Rating");
            // Before Lollipop the rating stars are tinted with a fixed color filter; failures only
            // skip the tint.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    ratingBar.getProgressDrawable().setColorFilter(Color.parseColor("#ffcc00"), PorterDuff.Mode.SRC_ATOP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Each text field below follows one rule: a non-empty value is shown with its text, an
            // empty or null value hides the view, and a view missing from the layout is skipped.
            if (titleView != null) {
                if (title != null && !TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }

            }
            if (ctaButton != null) {
                if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                    ctaButton.setText(ctaText);
                    ctaButton.setVisibility(View.VISIBLE);
                } else {
                    ctaButton.setVisibility(View.GONE);
                }
            }
            if (descriptionView != null) {
                if (desc != null && !TextUtils.isEmpty(desc)) {
                    descriptionView.setText(desc);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }
            }
            if (description2View != null) {
                if (desc2 != null && !TextUtils.isEmpty(desc2)) {
                    description2View.setText(desc2);
                    description2View.setVisibility(View.VISIBLE);
                } else {
                    description2View.setVisibility(View.GONE);
                }
            }
            // The rating string must parse as a float; a value such as "abc" throws, and the outer
            // catch fails the whole ad.
            if (ratingBar != null) {
                if (rating != null && !TextUtils.isEmpty(rating)) {
                    ratingBar.setRating(Float.parseFloat(rating));
                    ratingBar.setVisibility(View.VISIBLE);
                } else {
                    ratingBar.setVisibility(View.GONE);
                }
            }


            // Counts are shortened by formatCount and also toggle their surrounding container, so
            // the icon and number appear or hide together.
            if (likesView != null) {
                if (likes != null && !TextUtils.isEmpty(likes)) {
                    likesView.setText(formatCount(likes));
                    likesView.setVisibility(View.VISIBLE);
                    if (likeLayout != null) {
                        likeLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    likesView.setVisibility(View.GONE);
                    if (likeLayout != null) {
                        likeLayout.setVisibility(View.GONE);
                    }
                }
            }
            if (downloadsView != null) {
                if (downloads != null && !TextUtils.isEmpty(downloads)) {
                    downloadsView.setText(formatCount(downloads));
                    downloadsView.setVisibility(View.VISIBLE);
                    if (downloadsLayout != null) {
                        downloadsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    downloadsView.setVisibility(View.GONE);
                    if (downloadsLayout != null) {
                        downloadsLayout.setVisibility(View.GONE);
                    }
                }
            }


            if (priceView != null) {
                if (formattedPrice != null && !TextUtils.isEmpty(formattedPrice)) {
                    // The currency symbol comes from the device's default locale, not from the ad,
                    // so "1K / 999" shows as that locale's symbol, a space, then "1K / 999".
                    priceView.setText(NumberFormat.getCurrencyInstance().getCurrency().getSymbol() + " " + formattedPrice);
                    priceView.setVisibility(View.VISIBLE);
                } else {
                    priceView.setVisibility(View.GONE);
                }
            }
            if (phoneView != null) {
                if (phone != null && !TextUtils.isEmpty(phone)) {
                    phoneView.setText(phone);
                    phoneView.setVisibility(View.VISIBLE);
                } else {
                    phoneView.setVisibility(View.GONE);
                }
            }
            if (displayUrlView != null) {
                if (displayUrl != null && !TextUtils.isEmpty(displayUrl)) {
                    displayUrlView.setText(displayUrl);
                    displayUrlView.setVisibility(View.VISIBLE);
                } else {
                    displayUrlView.setVisibility(View.GONE);
                }
            }
            if (addressView != null) {
                if (address != null && !TextUtils.isEmpty(address)) {
                    addressView.setText(address);
                    addressView.setVisibility(View.VISIBLE);
                } else {
                    addressView.setVisibility(View.GONE);
                }
            }

            // For the "Vmax" partner, the media view is also the activity's own player.
            if (adPartner != null && adPartner.equals("Vmax") && nativeAd.getMediaView() != null) {
                vmaxMediaView = (VmaxNativeMediaView) nativeAd.getMediaView();
                // When its video ends, the skip button is shown through showSkipButton, ending the
                // wait for the countdown.
                vmaxMediaView.notifyWhenFinished(new VmaxNativeMediaView.IMediaCompletionListener() {

                    @Override
                    public void onVideoCompleted() {
                        showSkipButton();
                    }
                });
                // Gives the player this activity and the root container to show its popups
                // against.
                vmaxMediaView.setPopupContext(FullscreenNativeAdActivity.this, findViewById(getResources().getIdentifier("vmax_native_interstitial_layout", "id", getPackageName())));

                // In auto mode outside portrait, the built-in layout has less room: the
                // description is made visible whenever there is no second description, and the
                // rating, likes and downloads are hidden.
                if (orientationAuto && (orientationMode == Configuration.ORIENTATION_UNDEFINED || orientationMode == Configuration.ORIENTATION_LANDSCAPE)) {
                    if (desc2 == null || TextUtils.isEmpty(desc2)) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }

                    if(ratingBar != null)
                        ratingBar.setVisibility(View.GONE);
                    if(likesView != null)
                        likesView.setVisibility(View.GONE);

                    if(downloadsView != null)
                        downloadsView.setVisibility(View.GONE);

                    if(downloadsLayout != null)
                        downloadsLayout.setVisibility(View.GONE);

                    if(likeLayout != null)
                        likeLayout.setVisibility(View.GONE);

                }


            }

            // The icon is optional; without a URL nothing is queued for it. A malformed URL makes
            // new URL throw, which fails the ad through the outer catch.
            if (nativeAd.getIcon() != null && nativeAd.getIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getIcon().getUrl())) {
                String source = nativeAd.getIcon().getUrl();
                URL url = new URL(source);
                String filePath = url.getPath();
                String fileName = UrlUtils.getFileName(filePath);
                Utility.showDebugLog("vmax", "File name = " + fileName);
                // A file name containing ".gif" is queued against the container itself, marked as
                // an animated image; any other name gets a fresh image view filling the container.
                if (fileName.toLowerCase().contains(".gif")) {
                    Utility.showDebugLog("vmax", "Icon URL is in GIF Format");
                    queueImageDownload(nativeAd.getIcon().getUrl(), iconLayout, true, nativeAd.getAssetByteArray("iconByteArray"));
                } else {
                    ImageView iconImage = new ImageView(this);
                    ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    iconLayout.removeAllViews();
                    iconLayout.addView(iconImage, vp);
                    iconLayout.setVisibility(View.VISIBLE);
                    // The icon is requested at 80 by 80 pixels, together with any icon bytes the
                    // ad already holds.
                    queueImageDownload(nativeAd.getIcon().getUrl(), iconImage, 80, 80,nativeAd.getAssetByteArray("iconByteArray"));
                }
            }
            // The first matching partner branch places the media: "facebook", then "inmobi",
            // "appnext", "flurry" and "Vmax", falling back to a downloaded main image. Each branch
            // also sets the ad badge, hidden for "facebook", "appnext" and "flurry" and shown for
            // the rest.
            if (adPartner != null && adPartner.equals("facebook")) {
                // adding FB mediaview
                if (mediaViewObj != null && mediaLayout != null) {
                    try {
                        View mv = (View) mediaViewObj;
                        Utility.showInfoLog("vmax", "add fb media view to layout");
                        // A view can have only one parent, so the partner view is detached from
                        // its old container before it is added here; this also matters when a
                        // rotation attaches it again.
                        if (mv.getParent() != null) {
                            ((ViewGroup) mv.getParent()).removeView(mv);
                        }
                        mediaLayout.removeAllViews();
                        // The partner media view is added as a RelativeLayout; any cast or add
                        // failure is only logged, and the ad goes on without media.
                        mediaLayout.addView((RelativeLayout) mediaViewObj);
                        mediaLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The partner's own icon view is added on top of whatever iconLayout already
                // holds, with the same detach step first.
                fbIconLayout = (RelativeLayout) nativeAd.getFBIcon();
                if (fbIconLayout != null && iconLayout != null) {
                    if (fbIconLayout.getParent() != null) {
                        ((ViewGroup) fbIconLayout.getParent()).removeView(fbIconLayout);
                    }
                    iconLayout.addView(fbIconLayout);
                }
                if (badgeView != null) {
                    badgeView.setVisibility(View.GONE);
                }
            } else if (inmobiPrimaryView != null && mediaLayout != null && adPartner != null && adPartner.equals("inmobi")) {
                // The partner's primary view is built by calling getPrimaryViewOfWidth
                // reflectively on the stored primary-view object, with this activity, the root,
                // the media layout and the width from the portrait sizing step. Failures are only
                // logged.
                Utility.showInfoLog("vmax", "add Inmobi media view to layout");
                mediaLayout.setVisibility(View.VISIBLE);
                try {

                    Method getPrimaryViewOfWidth = inmobiNativeClass.getDeclaredMethod("getPrimaryViewOfWidth", Context.class, View.class, ViewGroup.class, int.class);
                    View imV = (View) getPrimaryViewOfWidth.invoke(this.inmobiPrimaryView, this, rootLayout, mediaLayout,width);
                    Utility.showInfoLog("vmax", "Inmobi media view to layout");
                    if (imV.getParent() != null) {
                        ((ViewGroup) imV.getParent()).removeView(imV);
                    }
                    mediaLayout.removeAllViews();
                    mediaLayout.addView(imV);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                if (badgeView != null) {
                    badgeView.setVisibility(View.VISIBLE);
                }
            } else if (mediaLayout != null && adPartner != null && adPartner.equals("appnext")) {

                // "appnext" supplies its media view directly; a failure to place it is only
                // logged, leaving the media area as it was.
                Utility.showInfoLog("vmax", "add Appnext media view to layout");
                try {
                    View imV = (View) nativeAd.getMediaView();
                    Utility.showInfoLog("vmax", "AppNext media view to layout");
                    if (imV.getParent() != null) {
                        ((ViewGroup) imV.getParent()).removeView(imV);
                    }
                    mediaLayout.removeAllViews();
                    mediaLayout.addView(imV);
                    mediaLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                if (badgeView != null) {
                    badgeView.setVisibility(View.GONE);
                }
            } else if (mediaLayout != null && adPartner != null && adPartner.equals("flurry") && nativeAd.getMediaView() != null) {

                // Taken only when the ad's media view is non-null; otherwise the main-image
                // fallback runs instead.
                Utility.showInfoLog("vmax", "add flurry media view to layout");
                try {
                    View imV = (View) nativeAd.getMediaView();
                    if (imV.getParent() != null) {
                        ((ViewGroup) imV.getParent()).removeView(imV);
                    }
                    mediaLayout.removeAllViews();
                    mediaLayout.addView(imV);
                    mediaLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                if (badgeView != null) {
                    badgeView.setVisibility(View.GONE);
                }
            } else if (vmaxMediaView != null && mediaLayout != null && adPartner != null && adPartner.equals("Vmax")) {
                // Places the player prepared above; its completion listener is already set, so the
                // skip button appears when playback ends.
                Utility.showInfoLog("vmax", "add vmax media view to layout");
                try {
                    View imV = vmaxMediaView;
                    if (imV.getParent() != null) {
                        ((ViewGroup) imV.getParent()).removeView(imV);
                    }
                    mediaLayout.removeAllViews();
                    mediaLayout.addView(vmaxMediaView);
                    mediaLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                if (badgeView != null) {
                    badgeView.setVisibility(View.VISIBLE);
                }
            } else {

                // The fallback needs a main image URL. Without one, the ad fails with
                // "Insufficient elements for Native Ad" when a listener exists; with no listener,
                // rendering goes on without media.
                if (nativeAd.getImageMain() != null && nativeAd.getImageMain().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMain().getUrl())) {

                    String source = nativeAd.getImageMain().getUrl();
                    URL url = new URL(source);
                    String filePath = url.getPath();
                    String fileName = UrlUtils.getFileName(filePath);
                    Utility.showDebugLog("vmax", "File name = " + fileName);
                    // Same ".gif" test as the icon: animated images are queued against the media
                    // layout itself, and others go into a new image view.
                    if (fileName.toLowerCase().contains(".gif")) {
                        Utility.showDebugLog("vmax", "Main Image URL is in GIF Format");
                        queueImageDownload(nativeAd.getImageMain().getUrl(), mediaLayout, true, nativeAd.getAssetByteArray("mainImageByteArray"));
                    } else {
                        // The image fills the width and keeps its aspect ratio through
                        // adjustViewBounds and a wrap-content height.
                        ImageView mainImage = new ImageView(this);
                        mainImage.setAdjustViewBounds(true);
                        ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mediaLayout.removeAllViews();
                        mediaLayout.addView(mainImage, vp);
                        mediaLayout.setVisibility(View.VISIBLE);
                        queueImageDownload(nativeAd.getImageMain().getUrl(), mainImage, 320, 200,nativeAd.getAssetByteArray("mainImageByteArray"));
                    }
                } else {
                    // Returns only inside the listener check, so without a listener the rest of
                    // the method still runs.
                    if (viewListener != null) {
                        closeAd();
                        viewListener.onAttachFailed("Insufficient elements for Native Ad");
                        return;
                    }
                }
                if (badgeView != null) {
                    badgeView.setVisibility(View.VISIBLE);
                }
            }

            // Ad-choice mark and ad-source text per partner: "facebook" and "flurry" queue the
            // mark at 15 by 15 pixels, "flurry" also shows its sponsored text, "appnext" hides the
            // mark, and all other partners hide the ad-source view.
            if (adPartner.equals("facebook")) {

                if (nativeAd.getImageAdChoice() != null && nativeAd.getImageAdChoice().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageAdChoice().getUrl())) {
                    queueImageDownload(nativeAd.getImageAdChoice().getUrl(), adChoiceImage, 15, 15,nativeAd.getAssetByteArray("adchoiceByteArray"));
                    adChoiceImage.setVisibility(View.VISIBLE);
                }
                if (adSourceView != null) {
                    adSourceView.setVisibility(View.GONE);
                }
            } else if (adPartner.equals("flurry")) {

                if (nativeAd.getImageAdChoice() != null && nativeAd.getImageAdChoice().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageAdChoice().getUrl())) {
                    queueImageDownload(nativeAd.getImageAdChoice().getUrl(), adChoiceImage, 15, 15,nativeAd.getAssetByteArray("adchoiceByteArray"));
                    adChoiceImage.setVisibility(View.VISIBLE);
                }
                if (adSourceView != null && nativeAd.getSponsored() != null) {
                    adSourceView.setVisibility(View.VISIBLE);
                    adSourceView.setText(nativeAd.getSponsored());
                }
            } else if (adPartner.equals("appnext")) {
                // For "appnext" the skip view is moved to the parent's left edge.
                adChoiceImage.setVisibility(View.GONE);
                Utility.showDebugLog("vmax","Aligning close icon on left");
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // removeRule exists only from API 17, so on older versions the right-alignment
                // rule stays on the view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                skipButton.setLayoutParams(params);
            } else {
                if (adSourceView != null) {
                    adSourceView.setVisibility(View.GONE);
                }
            }

            // Sending call for Click registration and download Imageurls
            // asynchronously
            registerClick();

            // For every partner but "facebook", success depends on the queued images: ImageLoader
            // downloads them all, then reports through the listener. With nothing queued, the ad
            // fails as having too few elements.
            if (adPartner != null && !adPartner.equals("facebook")) {
                if (imageDownloads != null && imageDownloads.size() != 0) {


                    ImageLoader task = new ImageLoader(imageDownloads, this);
                    task.setNativeImageDownloadListener(new NativeImageDownloadListener() {

                        @Override
                        public void onTaskDone() {
                            // When every image has loaded, the spinner is hidden and success is
                            // reported at most once, guarded by successNotifiedRegular.
                            if (viewListener != null) {
                                progressBar.setVisibility(View.GONE);
                                if (successNotifiedRegular) {
                                    successNotifiedRegular = false;
                                    viewListener.onAttachSuccess(rootLayout);
                                }
                            }
                        }

                        @Override
                        public void onTaskError() {
                            // Any image failure closes the screen and reports a rendition error.
                            if (viewListener != null) {
                                closeAd();
                                viewListener.onAttachFailed("Native ad rendition error");
                            }
                        }
                    });

                    task.execute();
                } else {
                    if (viewListener != null) {
                        closeAd();
                        viewListener.onAttachFailed("Insufficient elements for Native Ad");
                    }
                    return;
                }
            } else {
                // "facebook" ads report success here without running the image loader.
                if (viewListener != null) {
                    progressBar.setVisibility(View.GONE);
                    if (successNotifiedRegular) {
                        successNotifiedRegular = false;
                        viewListener.onAttachSuccess(rootLayout);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception during binding cancels rendering on the ad view, then closes the
            // screen and reports the message.
            Utility.showErrorLog("vmax", "registerAndShowNativeInterstitial: " + e.getMessage());
            if (nativeAd != null) {
                nativeAd.cancelRenderingNativeAd(adView);
            }
            if (viewListener != null) {
                closeAd();
                viewListener.onAttachFailed(e.getMessage());
            }
        }
    }

    /**
     * method to make a countdown and show the text on close button
     *
     */
    private void showSkipCountdown(int closeTime) {
        try {
            // Counts down closeTime seconds with a one-second tick; 0 gives a timer that goes
            // straight to onFinish.
            skipTimer = new CountDownTimer(closeTime * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    if (skipButton != null) {
                        // The remaining time is rounded down, so one is added for display; with 5
                        // seconds the first tick arrives just under 5000 ms, giving counter 4 and
                        // the label "5s".
                        long counter = millisUntilFinished / 1000;
                        skipButton.setVisibility(View.VISIBLE);
                        String skipButtonText = "";

                        if (skipButton.getText() != null) {
                            // "SKIP_COUNTER" in the label is replaced by the seconds, for example
                            // "Skip in SKIP_COUNTER" becomes "Skip in 5s"; otherwise the seconds
                            // are appended after a space. An empty original label sets the text to
                            // "".
                            if (skipText != null && !TextUtils.isEmpty(skipText)) {
                                if (skipText.contains("SKIP_COUNTER")) {
                                    skipButtonText = skipText.replace("SKIP_COUNTER", (counter + 1) + "s");
                                } else {
                                    skipButtonText = skipText + " " + (counter + 1) + "s";
                                }
                            }
                        } else {
                            // Used only when the view reports null text: the label becomes the
                            // bare number.
                            skipButtonText = (counter + 1) + "";
                        }
                        skipButton.setText(skipButtonText);
                    }
                    // Keeps closeDelay equal to the seconds still to wait, which
                    // onConfigurationChanged uses to restart the countdown.
                    closeDelay--;

                }

                @Override
                public void onFinish() {
                    // When time is up, the content description becomes the button's label. A null
                    // description blanks the text, and an empty one leaves the last countdown text
                    // in place.
                    skipCountingDown = false;
                    if (skipButton != null && skipButton.getContentDescription() != null) {
                        String buttonText = skipButton.getContentDescription().toString();
                        if (buttonText != null && !TextUtils.isEmpty(buttonText)) {
                            skipButton.setText(buttonText);
                        }
                    } else {
                        if (skipButton != null) {
                            skipButton.setText("");
                        }
                    }

                    if (skipButton != null) {

                        // The click listener is attached here unless initCloseButton or
                        // showSkipButton already did it, then the saved icons are restored.
                        if(!skipClickBound)
                            bindSkipClick();

                        skipButton.setVisibility(View.VISIBLE);
                        if(skipDrawables != null)
                        {
                            skipButton.setCompoundDrawables(skipDrawables[0],skipDrawables[1],skipDrawables[2],skipDrawables[3]);

                        }

                    }

                }
            };

            skipTimer.start();

        } catch (Exception e) {
            Utility.showErrorLog("vmax", "showSkipText: " + e.getMessage());
        }
    }

    /**
     * method to show close button
     *
     */
    private void showSkipButton() {
        try {
            // Ends the waiting state at once, with the same label, listener and icon steps as
            // onFinish. The timer itself is not cancelled here, so its onFinish may run the same
            // steps again later.
            skipCountingDown = false;

            if (skipButton != null && skipButton.getContentDescription() != null) {
                String buttonText = skipButton.getContentDescription().toString();
                if (buttonText != null && !TextUtils.isEmpty(buttonText)) {
                    skipButton.setText(buttonText);
                }
            } else {
                if (skipButton != null) {
                    skipButton.setText("");
                }
            }

            if (skipButton != null) {
                if(!skipClickBound)
                    bindSkipClick();

                skipButton.setVisibility(View.VISIBLE);

                if(skipDrawables != null)
                {
                    skipButton.setCompoundDrawables(skipDrawables[0],skipDrawables[1],skipDrawables[2],skipDrawables[3]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds the close action to the skip view and records that it has been bound; with no skip
     * view nothing is bound and the flag stays false.
     */
    private void bindSkipClick()
    {
        if (skipButton != null) {
            skipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    closeAd();

                }
            });
            skipClickBound = true;
        }
    }

    /**
     * Registers the ad view and root with the ad for interaction, with the call-to-action button
     * as the only explicitly clickable view when it exists. Failures are only logged.
     */
    private void registerClick() {
        try {
            List<View> clickables = new ArrayList<View>();

            if (ctaButton != null) {
                clickables.add(ctaButton);
            }

            if (nativeAd != null) {
                // The root is passed as both the container and the ad area, as in the "UNIFIED_AD"
                // path.
                nativeAd.registerViewForInteraction(adView, rootLayout, rootLayout, clickables);
            }

        } catch (Exception e) {
            Utility.showErrorLog("vmax", "registerClick: " + e.getMessage());
        }
    }

    /**
     * method to skip the activity
     *
     */
    public void closeAd() {
        // Runs its steps only on the first call: stops the player, tells the ad view the
        // interstitial closed, resets the shared holder, then finishes the activity.
        if (closing) {
            closing = false;
            if (vmaxMediaView != null) {
                vmaxMediaView.stopVideo();
            }
            if (adView != null) {
                adView.onNativeInterstitialClosed();
            }
            if (adProvider!=null) {
                adProvider.reset();
            }
            finish();
        }
    }

    /**
     * method to handle D-pad key click events on close button for android TV
     *
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try{

            // Television only: back, select and B keys close the ad once the countdown has ended.
            // The event still goes on to the superclass, so back also reaches onBackPressed, where
            // the closing flag keeps closeAd from acting twice.
            boolean isTv = (Utility.getCurrentModeType(this)== Configuration.UI_MODE_TYPE_TELEVISION);

            if(isTv)
            {
                int dpad_keycode = event.getKeyCode();
                if(dpad_keycode == KeyEvent.KEYCODE_BACK || dpad_keycode == KeyEvent.KEYCODE_BUTTON_SELECT || dpad_keycode == KeyEvent.KEYCODE_BUTTON_B)
                {
                    if(!skipCountingDown){
                        closeAd();
                    }

                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the countdown runs; afterwards the default back handling runs
        // and closeAd notifies the ad view and holder.
        if (!skipCountingDown) {
            super.onBackPressed();
            closeAd();
        }
    }

    /**
     * Rebuilds the screen after a configuration change. Auto mode loads the built-in layout for
     * the new orientation and device type, and unlocked custom mode swaps in the matching custom
     * layout. Then the image queue and click flag are reset, and the close button and ad are set
     * up again. Since the success flags are already false, the listener is not told of success a
     * second time.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {

            super.onConfigurationChanged(newConfig);


            int orientation = newConfig.orientation;

            // The built-in layouts follow the same device choices as onCreate: phone, tablet, or
            // television in landscape, and phone or tablet in portrait.
            if (orientationAuto) {

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape stores 0, the value of ORIENTATION_UNDEFINED, which the landscape
                    // trimming in registerAndShowNativeInterstitial also accepts and which skips
                    // the portrait media sizing.
                    orientationMode = 0;
                    if (Utility.getCurrentModeType(this)!= Configuration.UI_MODE_TYPE_TELEVISION && !isTablet(this)) {
                        Utility.showDebugLog("vmax", "Selected Layout for :: Mobile");
                        int layout = getResources().getIdentifier("vmax_native_interstitial_landscape", "layout", getPackageName());
                        setContentView(layout);

                    } else if(isTablet(this) &&  Utility.getCurrentModeType(this)!= Configuration.UI_MODE_TYPE_TELEVISION){
                        Utility.showDebugLog("vmax", "Selected Layout for :: Tablet");
                        int layout = getResources().getIdentifier("vmax_native_interstitial_landscape_tablet", "layout", getPackageName());
                        setContentView(layout);
                    }
                    else if(Utility.getCurrentModeType(this) == Configuration.UI_MODE_TYPE_TELEVISION)
                    {
                        Utility.showDebugLog("vmax", "Selected Layout for :: STB");
                        int layout = getResources().getIdentifier("vmax_native_interstitial_landscape_stb", "layout", getPackageName());
                        setContentView(layout);
                    }
                }
                else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    orientationMode = Configuration.ORIENTATION_PORTRAIT;
                    if (!isTablet(this)) {
                        Utility.showDebugLog("vmax", "Selected Layout for :: Mobile");
                        int layout = getResources().getIdentifier("vmax_native_interstitial", "layout", getPackageName());
                        setContentView(layout);
                    } else {
                        Utility.showDebugLog("vmax", "Selected Layout for :: Tablet");
                        int layout = getResources().getIdentifier("vmax_native_interstitial_tablet", "layout", getPackageName());
                        setContentView(layout);
                    }
                }

            } else if (!orientationForced) {
                // With both custom layouts given and no lock, the custom layout for the new
                // orientation replaces the children of the existing root; when the activity is
                // locked, nothing is re-inflated.
                inflateLayout(orientation);
            }

            // The root must be looked up again, since setContentView above replaced the whole view
            // tree in auto mode.
            rootLayout = (RelativeLayout) findViewById(getResources().getIdentifier("vmax_native_interstitial_layout", "id", getPackageName()));

            // Queued downloads point at views of the old layout, so they are dropped before
            // attachNativeAd queues new ones.
            if(imageDownloads != null)
                imageDownloads.clear();
            imageDownloads = null;
            // The rebuilt layout holds a new skip view without a listener, so the flag is cleared
            // so it gets one.
            skipClickBound = false;
            // closeDelay now holds the seconds remaining from the previous countdown, which stops
            // here. For example, a delay of 5 with 2 ticks elapsed restarts at 3.
            if (skipTimer != null)
                skipTimer.cancel();
            // Must run before attachNativeAd, because registerAndShowNativeInterstitial reads the
            // skip view this call finds.
            initCloseButton(closeDelay);
            attachNativeAd();

        } catch (Exception e) {
            Utility.showErrorLog("vmax", "onConfigurationChanged: " + e.getMessage());
        }

    }


    /**
     * Reads the shared ad state and intent extras, sets window flags, picks the orientation and
     * layout, then sets up the close button and attaches the ad. No extras, or any exception,
     * finishes the activity straight away.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);


            // Checks by reflection whether the partner media view class is present by building one
            // with this activity as context; any failure clears the flag, so attachNativeAd skips
            // the partner media view.
            try {
                fbMediaViewClass = Class.forName("com.facebook.ads.MediaView");
                Constructor constructor = fbMediaViewClass.getConstructor(android.content.Context.class);
                fbMediaView = constructor.newInstance(FullscreenNativeAdActivity.this);
                hasFbMediaViewClass = true;
            } catch (Exception e) {
                Utility.showInfoLog("vmax", "VmaxNativeInterstitial check mediaview class exception: " + e.getMessage());
                hasFbMediaViewClass = false;
                fbMediaViewClass = null;
                fbMediaView = null;
            }

            // Same presence check for the partner native class, whose getPrimaryViewOfWidth method
            // registerAndShowNativeInterstitial calls reflectively.
            try {
                inmobiNativeClass = Class.forName("com.inmobi.ads.InMobiNative");
                hasInmobiClass = true;
            } catch (Exception e) {
                Utility.showInfoLog("vmax", "VmaxNativeInterstitial check mediaview class exception: " + e.getMessage());
                hasInmobiClass = false;
                inmobiNativeClass = null;
            }

            // The ad, ad view and listener come from the shared holder, which must be filled
            // before this activity starts; with no ad, reading its partner throws and the activity
            // finishes.
            adProvider = NativeViewHolder.getInstance();
            adView = adProvider.getAdView();
            viewListener = adProvider.getListener();
            nativeAd = adProvider.getNativeAd();
            adPartner = nativeAd.getNativeAdPartner();
            extras = getIntent().getExtras();
            if (extras != null) {

                // With "keepScreenOn" set, the window stays on, turns the screen on and shows over
                // the lock screen.
                if(extras.getBoolean("keepScreenOn"))
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                // From KitKat on, the status and navigation bars are hidden in sticky immersive
                // mode.
                if(Utility.isKitkatandAbove()){
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }

                // A missing key reads as 0 through Bundle.getInt, and 0 is not -1, so it counts as
                // a given layout id in the rules below.
                portraitLayoutId = extras.getInt("nativePortraitLayoutId");
                landscapeLayoutId = extras.getInt("nativeLandscapeLayoutId");
                int orientation = getResources().getConfiguration().orientation;
                orientationMode = orientation;
                // Seconds to wait before the ad can be closed; initCloseButton passes it on to the
                // countdown.
                closeDelay = extras.getInt("close_delay");

                Utility.showErrorLog("vmax", "mCloseBtnDelay : " + closeDelay);

                // Only a portrait layout locks the screen to portrait, only a landscape layout
                // locks it to landscape, and both leave rotation free with custom layouts. Neither
                // means auto mode with the built-in layouts.
                if (portraitLayoutId != -1 && landscapeLayoutId == -1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    orientationForced = true;
                    orientationAuto = false;

                } else if (portraitLayoutId == -1 && landscapeLayoutId != -1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    orientationForced = true;
                    orientationAuto = false;
                } else if (portraitLayoutId != -1 && landscapeLayoutId != -1) {
                    // Both custom layouts given: not locked and not auto, so
                    // onConfigurationChanged swaps between the two custom layouts.
                    orientationForced = false;
                    orientationAuto = false;

                } else {
                    // In auto mode the ad view's requested orientation, when it is landscape or
                    // portrait, locks the activity to it and decides which built-in layout loads
                    // now.
                    orientationAuto = true;
                    if (adView != null) {
                        if (adView.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            orientation = Configuration.ORIENTATION_LANDSCAPE;
                            orientationForced = true;
                        } else if (adView.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            orientation = Configuration.ORIENTATION_PORTRAIT;
                            orientationForced = true;
                        }
                    }
                }

                // The built-in layout is chosen by orientation and device type; it is loaded even
                // when custom layouts are given, because its root is where inflateLayout places
                // them.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (Utility.getCurrentModeType(this)!= Configuration.UI_MODE_TYPE_TELEVISION && !isTablet(this)) {
                        Utility.showDebugLog("vmax", "Selected Layout for :: Mobile");
                        int layout = getResources().getIdentifier("vmax_native_interstitial_landscape", "layout", getPackageName());
                        setContentView(layout);

                    } else if(isTablet(this) &&  Utility.getCurrentModeType(this)!= Configuration.UI_MODE_TYPE_TELEVISION){
                        Utility.showDebugLog("vmax", "Selected Layout for :: Tablet");
                        int layout = getResources().getIdentifier("vmax_native_interstitial_landscape_tablet", "layout", getPackageName());
                        setContentView(layout);
                    }
                    else if(Utility.getCurrentModeType(this) == Configuration.UI_MODE_TYPE_TELEVISION)
                    {
                        Utility.showDebugLog("vmax", "Selected Layout for :: STB");
                        int layout = getResources().getIdentifier("vmax_native_interstitial_landscape_stb", "layout", getPackageName());
                        setContentView(layout);
                    }
                }
                else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                    if (!isTablet(this)) {
                        Utility.showDebugLog("vmax", "Selected Layout for :: Mobile");
                        int layout = getResources().getIdentifier("vmax_native_interstitial", "layout", getPackageName());
                        setContentView(layout);
                    } else {
                        Utility.showDebugLog("vmax", "Selected Layout for :: Tablet");
                        int layout = getResources().getIdentifier("vmax_native_interstitial_tablet", "layout", getPackageName());
                        setContentView(layout);
                    }
                }
                // The root container comes from the built-in layout by resource id; the setup
                // steps below work on it.
                rootLayout = (RelativeLayout) findViewById(getResources().getIdentifier("vmax_native_interstitial_layout", "id", getPackageName()));
                // With custom layouts, the one for the current orientation replaces the root's
                // children.
                if (!orientationAuto) {
                    inflateLayout(orientation);
                }
                // Close button first, then the ad, as in onConfigurationChanged.
                initCloseButton(closeDelay);
                attachNativeAd();
            } else {
                // No extras means no layout or delay settings, so the activity ends without
                // showing the ad.
                Utility.showErrorLog("vmax", "onCreate: Error");
                finish();
            }

        } catch (Exception e) {

            Utility.showErrorLog("vmax", "onCreate: " + e.getMessage());
            finish();

        }
    }

    /**
     * Closes through closeAd whenever the activity is destroyed, so the ad view and holder are
     * notified even when the screen ends without a skip; if closeAd already ran, nothing more
     * happens.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeAd();
    }

    /**
     * Pauses the activity's own media player together with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (vmaxMediaView != null) {
            vmaxMediaView.sdkPauseAd();
        }
    }

    /**
     * Resumes the activity's own media player when the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (vmaxMediaView != null) {
            vmaxMediaView.sdkResumeAd();
        }
    }

}
