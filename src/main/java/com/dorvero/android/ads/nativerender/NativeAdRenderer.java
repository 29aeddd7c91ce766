/*
 * Turns a NativeAd into a view tree inside a 300x250 dp RelativeLayout and reports the outcome to
 * a NativeViewListener. renderNativeAd builds the container and hands it to attachNativeAd. InMobi
 * carousel and unified ads are registered on the container directly. Every other ad inflates the
 * "vmax_content_stream" layout and passes it to bindViews, which fills text, icon and a
 * partner-specific media view, queues image downloads, adds the content to the container and
 * registers click tracking. Success is reported at once, after a delay or after an ImageLoader
 * finishes. Each outcome reads the listener at that moment, so it should be set before
 * renderNativeAd.
 */
package com.dorvero.android.ads.nativerender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One renderer holds the state for a single ad; every view and download field is written during
 * attach and bind and read later by the async callbacks.
 */
public class NativeAdRenderer {

	private Context context;
	private ViewGroup.LayoutParams layoutParams;
	private RelativeLayout contentLayout;
	private RelativeLayout attachLayout;
	private String partner;
	private String title = "";
	private String ctaText = "";
	private String description = "";
	private NativeAd nativeAd;
	private TextView titleView, sponsoredView, adSourceView;
	private Button ctaButton;
	private RelativeLayout mediaLayout;
	private FrameLayout iconLayout;
	/**
	 * Created lazily by queueImageDownload and never cleared, so downloads queued by an earlier
	 * bind on the same renderer are still loaded by a later attach.
	 */
	private HashSet<NativeImageDownload> imageDownloads;
	private ImageView adChoiceView;
	/**
	 * Set only in the constructor, from whether the Facebook and InMobi SDK classes can be loaded
	 * at runtime.
	 */
	private boolean hasInmobi, hasFacebook;
	private NativeViewListener listener;
	private VmaxAdView adView;
	/**
	 * Used only to probe for the Facebook SDK; the media view actually shown is mediaViewObject,
	 * taken from the ad.
	 */
	private Class mediaViewClass = null;
	private Object mediaView = null;
	private Object mediaViewObject = null;

	private Class inmobiClass;
	private Object inmobiPrimaryView = null;

	private Object fbIconObject = null;
	private VmaxNativeMediaView vmaxMediaView = null;

	public NativeAdRenderer(VmaxAdView adView, NativeAd nativeAd) {
		this.nativeAd = nativeAd;
		// adView must be non-null here, while nativeAd may be null; the non-carousel paths later
		// dereference nativeAd anyway.
		this.context = adView.getContext();
		if (nativeAd != null)
			partner = nativeAd.getNativeAdPartner();
		this.adView = adView;
		try {
			// Any failure, whether the class is missing or its Context constructor throws, marks
			// Facebook as absent.
			mediaViewClass = Class.forName("com.facebook.ads.MediaView");
			mediaView = mediaViewClass.getConstructor(Context.class).newInstance(context);
			hasFacebook = true;
		} catch (Exception e) {
			hasFacebook = false;
			mediaViewClass = null;
			mediaView = null;
		}

		try {
			inmobiClass = Class.forName("com.inmobi.ads.InMobiNative");
			hasInmobi = true;
		} catch (Exception e) {
			hasInmobi = false;
			inmobiClass = null;
		}
	}

	/*
	 * attach the provided NativeAd
	 */
	private void attachNativeAd(RelativeLayout layout) {
		try {
			this.attachLayout = layout;
			Utility.showInfoLog("vmax", "Inside attachNativeAd");

			// Clearing first keeps a second attach on the same container from stacking old content
			// under the new.
			if (attachLayout.getChildCount() > 0)
				attachLayout.removeAllViews();

			String adtype = null;
			if (nativeAd != null && nativeAd.getNativeAdType() != null) {
				adtype = nativeAd.getNativeAdType();
			}
			if (adtype != null && adtype.equals("Inmobi Carousel")) {
				Utility.showInfoLog("vmax", "Attach Inmobi Carousel");

				ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				attachLayout.setLayoutParams(vlp);
				// The container is passed as both the ad view and the media container, with no
				// separate list of clickable views.
				nativeAd.registerViewForInteraction(adView, attachLayout, attachLayout, null);

				// The carousel brings its own images; only images queued by earlier bindViews calls
				// on this renderer are loaded before success is reported.
				if (imageDownloads != null && imageDownloads.size() != 0) {
					ImageLoader loader = new ImageLoader(imageDownloads, context);
					loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {

						@Override
						public void onTaskDone() {
							if (listener != null)
								listener.onAttachSuccess(attachLayout);
						}

						@Override
						public void onTaskError() {
							if (listener != null)
								listener.onAttachFailed("Native ad rendition error");
						}
					});
					loader.execute();
				} else {
					if (listener != null)
						listener.onAttachSuccess(attachLayout);
				}
			} else if (adtype != null && adtype.equals("UNIFIED_AD")) {
				attachLayout.setTag("ContentStream");
				nativeAd.registerViewForInteraction(adView, attachLayout, attachLayout, null);
				// The no-argument Handler binds to the calling thread's Looper. Success is
				// reported 1000 ms later, whatever registration did, and this branch has no
				// failure path.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							if (listener != null)
								listener.onAttachSuccess(attachLayout);
						} catch (Exception ex) {
						}
					}
				}, 1000);
			} else {

				layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				title = nativeAd.getTitle();
				ctaText = nativeAd.getCtaText();
				description = nativeAd.getDesc2();
				// desc2 is preferred; when it is null or empty, desc is used instead, even if that
				// is also empty.
				if ((description == null) || (description != null && description.equals(""))) {
					Utility.showInfoLog("vmax", "get second desc");
					description = nativeAd.getDesc();
				}

				// If getMediaView throws, fbIconObject keeps whatever value it had before, and
				// only mediaViewObject is reset.
				if (hasFacebook) {
					try {
						mediaViewObject = nativeAd.getMediaView();
						fbIconObject = nativeAd.getFBIcon();
					} catch (Exception ex) {
						mediaViewObject = null;
					}
				} else {
					mediaViewObject = null;
				}

				if (hasInmobi) {
					try {
						inmobiPrimaryView = nativeAd.getImobiPrimaryView();
					} catch (Exception ex) {
						inmobiPrimaryView = null;
					}
				} else {
					inmobiPrimaryView = null;
				}

				if (partner != null && partner.equals("Vmax") && nativeAd.getMediaView() != null) {
					vmaxMediaView = (VmaxNativeMediaView) nativeAd.getMediaView();
				}

				String layoutName = "vmax_content_stream";
				// getIdentifier returns 0 when the layout is missing, inflate then throws, and the
				// catch below reports onAttachFailed.
				contentLayout = (RelativeLayout) inflater.inflate(
						context.getResources().getIdentifier(layoutName, "layout", context.getPackageName()), null);
				bindViews(contentLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (nativeAd != null)
				nativeAd.cancelRenderingNativeAd(adView);
			if (listener != null)
				listener.onAttachFailed(e.getMessage());
		}
	}

	/**
	 * GIF overload: the target is a container, and no decode size is given.
	 */
	private void queueImageDownload(String url, ViewGroup v, boolean isGif, byte[] byteArray) {
		if (imageDownloads == null)
			imageDownloads = new HashSet<NativeImageDownload>();
		imageDownloads.add(new NativeImageDownload(url, v, isGif, byteArray));
	}

	/**
	 * Static-image overload: the target ImageView is given a width and height, such as 48x48 for
	 * icons or 320x200 for main images.
	 */
	private void queueImageDownload(String url, ImageView v, int width, int height, byte[] byteArray) {
		if (imageDownloads == null)
			imageDownloads = new HashSet<NativeImageDownload>();
		imageDownloads.add(new NativeImageDownload(url, v, width, height, byteArray));
	}

	/**
	 * Only the CTA button is passed as clickable. Failures are only logged, so a failed
	 * registration does not stop success being reported.
	 */
	private void registerClickTracking() {

		try {
			List<View> clickables = new ArrayList<View>();
			if (ctaButton != null)
				clickables.add(ctaButton);
			if (nativeAd != null)
				nativeAd.registerViewForInteraction(adView, contentLayout, contentLayout, clickables);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depends on attachLayout and layoutParams having been set by attachNativeAd. titleView,
	 * ctaButton and adChoiceView are used without null checks, so a layout missing any of them
	 * fails through the outer catch.
	 */
	private void bindViews(RelativeLayout layout) {
		try {
			this.contentLayout = layout;

			titleView = (TextView) layout.findViewById(
					context.getResources().getIdentifier("vmax_tv_title_cs", "id", context.getPackageName()));
			iconLayout = (FrameLayout) layout.findViewById(
					context.getResources().getIdentifier("native_icon_layout", "id", context.getPackageName()));
			ctaButton = (Button) layout.findViewById(
					context.getResources().getIdentifier("vmax_cta_cs", "id", context.getPackageName()));
			adChoiceView = (ImageView) layout.findViewById(
					context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));

			sponsoredView = (TextView) layout.findViewById(
					context.getResources().getIdentifier("vmax_sponsored", "id", context.getPackageName()));
			adSourceView = (TextView) layout
					.findViewById(context.getResources().getIdentifier("adSource", "id", context.getPackageName()));
			// The helper's result is used as an Intent when it is one, and otherwise cast to
			// CustomTabsIntent. A custom tab launches only from an Activity context; in every
			// other case the intent is started with FLAG_ACTIVITY_NEW_TASK, which a non-Activity
			// context requires.
			adChoiceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String adChoiceUrl = nativeAd.getAdChoiceUrl();
					Uri urlToopen = Uri.parse(adChoiceUrl);
					boolean iscustomTab = false;
					Object chromeTab = Utility.handleChromeandExternalClick(context, urlToopen.toString());
					Intent intent = null;
					if (chromeTab != null && chromeTab instanceof Intent) {
						iscustomTab = false;
						intent = (Intent) chromeTab;
					} else {
						iscustomTab = true;
						intent = ((CustomTabsIntent) chromeTab).intent;
					}
					intent.setData(Uri.parse(urlToopen.toString()));
					if (iscustomTab && context instanceof Activity) {
						Utility.showDebugLog("vmax", "Opening on chrometab");
						((CustomTabsIntent) chromeTab).launchUrl(context, Uri.parse(urlToopen.toString()));
					} else {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			});

			mediaLayout = (RelativeLayout) layout
					.findViewById(context.getResources().getIdentifier("fb_media_view", "id", context.getPackageName()));
			TextView desc = (TextView) layout
					.findViewById(context.getResources().getIdentifier("vmax_tv_desc_cs", "id", context.getPackageName()));
			titleView.setText(title);
			ctaButton.setText(ctaText);
			if (desc != null) {
				desc.setText(description);
				desc.setVisibility(View.VISIBLE);
			}

			// GIF detection uses the lowercased file name from the URL path: a path ending
			// "/logo.GIF" yields a name containing ".gif", so the FrameLayout itself is queued for
			// an animated image. Any other name gets a fresh ImageView filling the icon frame.
			if (nativeAd.getIcon() != null && nativeAd.getIcon().getUrl() != null
					&& !TextUtils.isEmpty(nativeAd.getIcon().getUrl())) {
				String url = nativeAd.getIcon().getUrl();
				URL parsedUrl = new URL(url);
				String fileName = UrlUtils.getFileName(parsedUrl.getPath());
				Utility.showDebugLog("vmax", "File name = " + fileName);
				if (fileName.toLowerCase().contains(".gif")) {
					Utility.showDebugLog("vmax", "Icon URL is in GIF Format");
					queueImageDownload(nativeAd.getIcon().getUrl(), iconLayout, true,
							nativeAd.getAssetByteArray("iconByteArray"));
				} else {
					ImageView mImageView = new ImageView(context);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					iconLayout.removeAllViews();
					iconLayout.addView(mImageView, lp);
					iconLayout.setVisibility(View.VISIBLE);
					queueImageDownload(nativeAd.getIcon().getUrl(), mImageView, 48, 48, nativeAd.getAssetByteArray("iconByteArray"));
				}
			}
			// Only the first matching branch supplies media. The main image is used only when no
			// partner media view applies, and with neither, a set listener gets onAttachFailed and
			// binding stops. With no listener, binding continues.
			if (partner != null && partner.equals("facebook")) {
				if (mediaViewObject != null && mediaLayout != null) {
					try {
						View mview = (View) mediaViewObject;
						Utility.showInfoLog("vmax", "add fb media view to layout");
						// A view may have only one parent; addView throws IllegalStateException
						// otherwise, so it is detached from any previous container first.
						if (mview.getParent() != null)
							((ViewGroup) mview.getParent()).removeView(mview);
						mediaLayout.removeAllViews();
						mediaLayout.addView(((RelativeLayout) mediaViewObject));
						mediaLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (iconLayout != null && fbIconObject != null) {
					// Added without clearing iconLayout, so it sits beside any ImageView already
					// placed there for the icon URL.
					iconLayout.addView(((RelativeLayout) fbIconObject));
				}
			} else if (inmobiPrimaryView != null && mediaLayout != null && partner != null && partner.equals("inmobi")) {
				Utility.showInfoLog("vmax", "add fb media view to layout");
				try {
					// getDeclaredMethod finds only methods declared on InMobiNative itself. The
					// width passed is 300 dp converted to pixels.
					Class[] paramTypes = { Context.class, View.class, ViewGroup.class, int.class };
					Method method = inmobiClass.getDeclaredMethod("getPrimaryViewOfWidth", paramTypes);
					View v = (View) method.invoke(inmobiPrimaryView, context, contentLayout, mediaLayout,
							Utility.convertDpToPixel(300));
					Utility.showInfoLog("vmax", "Inmobi media view to layout");
					if (v.getParent() != null)
						((ViewGroup) v.getParent()).removeView(v);
					mediaLayout.removeAllViews();
					mediaLayout.addView(v);
					mediaLayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (partner != null && partner.equals("flurry") && nativeAd.getMediaView() != null) {
				Utility.showInfoLog("vmax", "add flurry media view to layout");
				try {
					View v = (View) nativeAd.getMediaView();
					if (v.getParent() != null)
						((ViewGroup) v.getParent()).removeView(v);
					mediaLayout.removeAllViews();
					mediaLayout.addView(v);
					mediaLayout.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (partner != null && partner.equals("appnext") && nativeAd.getMediaView() != null) {
				Utility.showInfoLog("vmax", "add flurry media view to layout");
				try {
					View v = (View) nativeAd.getMediaView();
					if (v.getParent() != null)
						((ViewGroup) v.getParent()).removeView(v);
					mediaLayout.removeAllViews();
					mediaLayout.addView(v);
					mediaLayout.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (vmaxMediaView != null && mediaLayout != null && partner != null && partner.equals("Vmax")) {
				Utility.showInfoLog("vmax", "add vmax media view to layout");
				try {
					View v = vmaxMediaView;
					if (v.getParent() != null)
						((ViewGroup) v.getParent()).removeView(v);
					mediaLayout.removeAllViews();
					mediaLayout.addView(vmaxMediaView);
					mediaLayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ((nativeAd.getImageMain() != null && nativeAd.getImageMain().getUrl() != null
					&& !TextUtils.isEmpty(nativeAd.getImageMain().getUrl()))) {
				String url = nativeAd.getImageMain().getUrl();
				URL parsedUrl = new URL(url);
				String fileName = UrlUtils.getFileName(parsedUrl.getPath());
				Utility.showDebugLog("vmax", "File name = " + fileName);
				if (fileName.toLowerCase().contains(".gif")) {
					Utility.showDebugLog("vmax", "Main Image URL is in GIF Format");
					queueImageDownload(nativeAd.getImageMain().getUrl(), mediaLayout, true,
							nativeAd.getAssetByteArray("mainImageByteArray"));
				} else {
					ImageView mImageView = new ImageView(context);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					mediaLayout.removeAllViews();
					mediaLayout.addView(mImageView, lp);
					mediaLayout.setVisibility(View.VISIBLE);
					queueImageDownload(nativeAd.getImageMain().getUrl(), mImageView, 320, 200, nativeAd.getAssetByteArray("mainImageByteArray"));
				}
			} else {
				if (listener != null) {
					listener.onAttachFailed("Insufficient elements for Native Ad");
					return;
				}
			}
			// INVISIBLE keeps the sponsored label's space in the layout, while GONE removes the
			// ad-source label from it entirely.
			if (partner != null && partner.equals("facebook")) {
				if (sponsoredView != null)
					sponsoredView.setVisibility(View.INVISIBLE);
				if (adSourceView != null)
					adSourceView.setVisibility(View.GONE);
			} else if (partner != null && partner.equals("flurry")) {
				if (adChoiceView != null && nativeAd.getImageAdChoice() != null
						&& nativeAd.getImageAdChoice().getUrl() != null
						&& !TextUtils.isEmpty(nativeAd.getImageAdChoice().getUrl())) {
					queueImageDownload(nativeAd.getImageAdChoice().getUrl(), adChoiceView, 15, 15, nativeAd.getAssetByteArray("adchoiceByteArray"));
					adChoiceView.setVisibility(View.VISIBLE);
				}
				if (adSourceView != null && nativeAd.getSponsored() != null) {
					adSourceView.setVisibility(View.VISIBLE);
					adSourceView.setText(nativeAd.getSponsored());
				}
				if (sponsoredView != null)
					sponsoredView.setVisibility(View.INVISIBLE);
			} else if (partner != null && partner.equals("appnext")) {
				if (adSourceView != null)
					adSourceView.setVisibility(View.GONE);
				if (sponsoredView != null)
					sponsoredView.setVisibility(View.INVISIBLE);
			} else {
				if (sponsoredView != null)
					sponsoredView.setVisibility(View.VISIBLE);
				if (adSourceView != null && nativeAd.getSponsored() != null) {
					adSourceView.setVisibility(View.VISIBLE);
					adSourceView.setText(nativeAd.getSponsored());
				} else if (adSourceView != null) {
					adSourceView.setVisibility(View.GONE);
				}
				// Posted so the width is applied after the current layout pass.
				// LinearLayout.LayoutParams assumes the title's parent in the inflated layout is a
				// LinearLayout.
				titleView.post(new Runnable() {
					public void run() {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.convertDpToPixel(233),
								LinearLayout.LayoutParams.WRAP_CONTENT);
						titleView.setLayoutParams(params);
					}
				});
			}

			// layoutParams is the WRAP_CONTENT pair created in attachNativeAd before bindViews was
			// called.
			attachLayout.addView(contentLayout, layoutParams);
			// Registration runs after the content is attached so the ad SDK sees the final
			// hierarchy.
			registerClickTracking();

			// without a partner, or for facebook, no images are downloaded before reporting success
			if (partner == null || partner.equals("facebook")) {
				if (listener != null)
					listener.onAttachSuccess(attachLayout);
			} else {
				// Every other partner needs at least one queued download. For example, a flurry ad
				// with a media view but no icon or AdChoices URL queues nothing and fails here,
				// even though its media was shown.
				if (imageDownloads != null && imageDownloads.size() != 0) {
					ImageLoader loader = new ImageLoader(imageDownloads, context);
					loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {

						@Override
						public void onTaskDone() {
							if (listener != null)
								listener.onAttachSuccess(attachLayout);
						}

						@Override
						public void onTaskError() {
							if (listener != null)
								listener.onAttachFailed("Native ad rendition error");
						}
					});
					loader.execute();
				} else {
					if (listener != null)
						listener.onAttachFailed("Insufficient elements for Native Ad");
				}
			}
		} catch (Exception e) {
			// Unlike the catch in attachNativeAd, nothing is printed here, but the ad's rendering
			// is still cancelled before the listener is told.
			if (nativeAd != null)
				nativeAd.cancelRenderingNativeAd(adView);
			if (listener != null)
				listener.onAttachFailed(e.getMessage());
		}
	}

	public void renderNativeAd() {
		try {
			// The container is fixed at 300x250 dp, converted to pixels; content inside it is
			// added with WRAP_CONTENT.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(Utility.convertDpToPixel(300),
					Utility.convertDpToPixel(250));
			RelativeLayout layout = new RelativeLayout(context);
			layout.setLayoutParams(lp);
			attachNativeAd(layout);
		} catch (Exception e) {
			e.printStackTrace();
			if (nativeAd != null)
				nativeAd.cancelRenderingNativeAd(adView);
			if (listener != null)
				listener.onAttachFailed(e.getMessage());
		}
	}

	/**
	 * Stored for use by both the synchronous and the delayed outcome callbacks; a null listener
	 * silently drops every outcome.
	 */
	public void setListener(NativeViewListener listener) {
		this.listener = listener;
	}

}
