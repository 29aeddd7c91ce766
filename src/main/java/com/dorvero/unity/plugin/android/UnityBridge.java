/*
 * Exposes one ad-SDK view per instance to Unity script code. The constructor stores Unity's
 * current activity in a static field and creates the view on the UI thread. Nearly every setter
 * posts a Runnable to that thread, and the getters that need a UI-thread result block in
 * runOnUiThreadAndWait. SDK events reach a VmaxAdEvents callback through the listener installed by
 * setAdListener, as strings that start with the view's request code. The advertising id and
 * orientation reach Unity through UnitySendMessage to callbackHandlerName. Native-ad getters read
 * nativeAd, which onAdReady fills for ux type 3.
 */
package com.dorvero.unity.plugin.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.dorvero.android.ads.api.AddOns;
import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.VastAdEventTracker;
import com.dorvero.android.ads.api.VmaxAdEvent;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.nativeads.VmaxImage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one ad view and its layout state, but the activity is shared by all
 * instances, so every bridge posts its UI work to the activity of the most recently constructed
 * one.
 */
public class UnityBridge {

	/**
	 * Overwritten by every constructor with UnityPlayer.currentActivity; it must be non-null
	 * before any method runs, because each method posts to it or passes it to the SDK.
	 */
	static Activity activity;
	/* the bridge that last showed an ad: the SDK sends the ad's orientation to it */
	public static UnityBridge currentBridge;
	/* vmax banner view */
	VmaxAdView adView;
	/**
	 * Rebuilt by setPosition on each call; the position switch then mutates its gravity and
	 * reapplies the same object to the view.
	 */
	FrameLayout.LayoutParams layoutParams;
	LinearLayout layout;
	FrameLayout frame;
	/**
	 * Position codes read the three-by-three grid row by row: 1 to 3 are the top row, 4 to 6 the
	 * middle, 7 to 9 the bottom, so 6 is centre-right; setPosition maps any other value to
	 * bottom-centre.
	 */
	final int TOP_LEFT = 1;
	final int TOP_CENTER = 2;
	final int TOP_RIGHT = 3;
	final int CENTER_LEFT = 4;
	final int CENTER = 5;
	final int CENTER_RIGHT = 6;
	final int BOTTOM_LEFT = 7;
	final int BOTTOM_CENTER = 8;
	final int BOTTOM_RIGHT = 9;

	/* zone id and ux type */
	String zoneId;
	/**
	 * Set after the first addContentView. A view that already has a parent cannot be added again,
	 * so later setPosition calls only replace its layout params.
	 */
	boolean viewAdded = false;
	/**
	 * Drives the view height in setPosition: 0 is a phone or tablet banner height, 5 is 250dp, and
	 * anything else wraps content.
	 */
	int mUxType;
	/**
	 * Name of the Unity object that receives messages. While it is null, every forwarding listener
	 * callback and setOrientation send nothing.
	 */
	String callbackHandlerName;
	boolean log_Enabled = true;
	/**
	 * When true, each forwarded listener event also shows a short Toast with the event name.
	 */
	boolean toast_enabled = false;
	String vastMarkup = null;
	/**
	 * Assigned by setPlayer. Until then onVideoStart and onVideoEnd do nothing.
	 */
	private VmaxAdEvent vmaxCustomVastAd;
	/**
	 * Written on the UI thread and read on the calling thread after runOnUiThreadAndWait returns.
	 * The FutureTask handoff makes the write visible to the reader.
	 */
	String sdkversion = null;
	/**
	 * Result carrier for clearCachedMedia. It is reset to false on each call before the SDK is
	 * asked.
	 */
	boolean isClearCachedMedia;
	String adState;

	boolean isLogEventSuceess = false;

	int watchedMillis = 0;
	int totalDurationMillis =0;
	String partnerDetails = "";

	/**
	 * Captured in onAdReady only when the view's ux type is 3. It keeps the previous ad's value
	 * until the next such onAdReady, and every native getter returns null while it is null.
	 */
	NativeAd nativeAd;
	int videoLength = 0;
	int adSkipTime = 0;
	int adExposureTime = 0;
	
	/**
	 * Written by setNativeAdElement: 0 gives "imageIcon", 1 "imageMain", 2 "customImage", and any
	 * other index gives null.
	 */
	private String elementName = "imageIcon";
	/**
	 * Last position code passed to setPosition. It is stored on the calling thread, before the UI
	 * work runs.
	 */
	int position;
	int seconds;
	protected String adViewState = "STATE_AD_NOT_REQUESTED";

	/* Listener */
	VmaxAdListener mAdListener;
	/**
	 * Filled by getIdThread only when limit-ad-tracking is off and Play services reports success.
	 * It is cleared when tracking is limited.
	 */
	String mAdvertisingId;
	String advid = null;
	boolean isLimitAdTrackingEnabled;
	boolean isVideoComplete;
	/**
	 * Result carrier for closeAd, written on the UI thread inside runOnUiThreadAndWait.
	 */
	boolean closeAdStatus;
	
	/**
	 * The view is created asynchronously. Runnables posted later from the Unity thread queue
	 * behind this one and see adView set, but code that reads adView directly on the calling
	 * thread, such as getAdState or setPlayer, can still find it null.
	 */
	public UnityBridge(String t_zoneId, int t_uxtype) {
		activity = UnityPlayer.currentActivity;
		this.zoneId = t_zoneId;
		this.mUxType = t_uxtype;
		if(log_Enabled) {
			Log.i("vmax","Zone id "+ zoneId);
			Log.i("vmax","M Ux type "+ mUxType);
		}
		/* initialize vmax adview */
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView = new VmaxAdView(activity, zoneId, mUxType);
			}
		});
	}

	/**
	 * Maps the native element index to a name. Index 0 is "imageIcon", 1 "imageMain", 2
	 * "customImage"; an out-of-range index such as 3 stores null.
	 */
	public void setNativeAdElement(int index){
		String element = null; 
		if(index == 0){
			element = "imageIcon";
		}
		else if(index == 1 ){
			element = "imageMain";
		}else if(index == 2){
			element = "customImage";
		}
		Log.d("vmax", "SETTER:elementName " + element);
		elementName = element;
		}

		/**
		 * The parameter shadows the zoneId field, so only the view's spot id changes; the field
		 * keeps the value given to the constructor.
		 */
		public void setAdSpotId(final String zoneId) {
				activity.runOnUiThread(new Runnable() {
				public void run() {
					if(adView!=null)	
						adView.setAdSpotId(zoneId);		
					}
				});
		}
		
		/**
		 * This setter and the next two drop the call silently while adView is null, instead of
		 * queuing it.
		 */
		public void setKeyword(final String t_keyword) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if(adView != null){					
							adView.setKeyword(t_keyword);				
						}
					}
				});
		}

		public void setAdviewBackgroundColor(final String t_bgColor) {
			activity.runOnUiThread(new Runnable() {
				public void run() { 
					if(adView != null){
						adView.setAdviewBackgroundColor(t_bgColor);
					}
				}
			});
		}

		public void setRequestCode(final int requestCode) {
			activity.runOnUiThread(new Runnable() {
				public void run() { 
					if(adView != null){
						adView.setRequestCode(requestCode);
					}
				}
			});
		}

		/**
		 * mUxType changes only when the view exists, so setPosition keeps sizing by the old type
		 * if this runs too early.
		 */
		public void setUxType(final int t_uxtype) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(adView != null){
						mUxType = t_uxtype;
						adView.setUxType(t_uxtype);
					}
				}
			});
		}

		/**
		 * Zero and negative inputs are returned unchanged. Positive values are scaled by the
		 * system display density and rounded; for example, 50dp at density 2.0 gives 100px, and
		 * 90dp at density 3.0 gives 270px.
		 */
		private int convertDpToPixel(float dp) {
			if (dp <= 0) {
				return (int) dp;
			}
			Resources resources = Resources.getSystem();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
			return Math.round(px);
		}
		
		/**
		 * Find out whether is tablet
		 * 
		 * @param context
		 * @return true if this is tablet
		 */
		private boolean isTablet(Context context) {
		    // Masks the screen-size bits of screenLayout, so both large and xlarge screens count
		    // as tablets.
		    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		}
		/**
		 * The calling thread records the code and logs it; sizing, first-time attachment and
		 * gravity all happen later on the UI thread.
		 */
		public void setPosition(final int param_position) {
			position = param_position;
			if (log_Enabled)
				Log.i("vmax", "banner ad position is : " + param_position);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (adView != null) {
						// Cleared on every call so the game shows through any area the ad does not
						// paint.
						adView.setBackgroundColor(Color.TRANSPARENT);
						try {
							if (!viewAdded) {
								Log.i("vmax", "mUxType : "+mUxType);
								// ux type 0: banner, 5: native banner
								if(mUxType == 0) {
									/* height 90dp on tablets, 50dp on phones */
									if(isTablet(activity)) {
										layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, convertDpToPixel(90));
									}
									else {
										layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, convertDpToPixel(50));
									}
								}
								else if(mUxType == 5) {
									layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, convertDpToPixel(250));
								}
								else {
									layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT);
								}
								// Attaches the view to the activity's content frame on top of
								// Unity's own view, which is why FrameLayout params and their
								// gravity take effect.
								activity.addContentView(adView, layoutParams);
								viewAdded = true;
							} else {
								if(mUxType == 0) {
									/* height 90dp on tablets, 50dp on phones */
									if(isTablet(activity)) {
										layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, convertDpToPixel(90));
									}
									else {
										layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, convertDpToPixel(50));
									}
								}
								else if(mUxType == 5) {
									layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, convertDpToPixel(250));
								} 
								else {
									layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT);
								}
								// Later calls recompute the height so a changed ux type or screen
								// class takes effect without re-adding the view.
								adView.setLayoutParams(layoutParams);
							}
						} catch (Exception e) {
						}
						// Gravity is set on the params object built above; for example, code 8
						// gives CENTER_HORIZONTAL|BOTTOM, the same as the default branch.
						switch (param_position) {
						case TOP_LEFT:
							layoutParams.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
							break;
						case TOP_CENTER:
							layoutParams.gravity = android.view.Gravity.CENTER_HORIZONTAL
							| android.view.Gravity.TOP;
							break;
						case TOP_RIGHT:
							layoutParams.gravity = android.view.Gravity.RIGHT | android.view.Gravity.TOP;
							break;
						case CENTER_LEFT:
							layoutParams.gravity = android.view.Gravity.CENTER_VERTICAL | Gravity.LEFT;
							break;
						case CENTER:
							layoutParams.gravity = android.view.Gravity.CENTER;
							break;
						case CENTER_RIGHT:
							layoutParams.gravity = android.view.Gravity.CENTER_VERTICAL | Gravity.RIGHT;
							break;
						case BOTTOM_LEFT:
							layoutParams.gravity = android.view.Gravity.BOTTOM | Gravity.LEFT;
							break;
						case BOTTOM_CENTER:
							layoutParams.gravity = android.view.Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
							break;
						case BOTTOM_RIGHT:
							layoutParams.gravity = android.view.Gravity.BOTTOM | Gravity.RIGHT;
							break;
						default:
							layoutParams.gravity = android.view.Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
							break;
						}
						// Reassigning the params makes the view lay out again; changing the
						// gravity field alone would not reposition it.
						adView.setLayoutParams(layoutParams);
					}
				}
			});
		}

		/**
		 * Records this bridge as currentBridge so later orientation callbacks target it, and
		 * restores visibility only from INVISIBLE, leaving GONE as it is.
		 */
		public void showAd() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (adView != null) {
						Log.i("vmax", "showAd called");
						currentBridge = UnityBridge.this;
						if (adView.getVisibility() == View.INVISIBLE) {
							adView.setVisibility(View.VISIBLE);
						}
						adView.showAd();
					}
				}
			});
		}
		
		public void cacheAd() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (adView != null) {
						adView.cacheAd();
					}
				}
			});
		}

		/**
		 * Runs on the calling thread and blocks, because the advertising-id lookup cannot run on
		 * the main thread. Play services classes are reached by reflection, so a device or build
		 * without them simply lands in the empty catch and leaves the id fields unchanged.
		 */
		public void getIdThread() {
			String advertisingId = null;
			boolean limitAdTrackingEnabled = true;
			try
			{
				// get the google play services available method
				Class<?> GooglePlayServiceUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil"); 
				Method isGooglePlayServicesAvailableMethod = GooglePlayServiceUtilClass.getMethod("isGooglePlayServicesAvailable", new Class[] {Context.class});

				// Availability is checked by comparing the returned status code with
				// ConnectionResult.SUCCESS, both read reflectively; any other status skips the
				// lookup.
				int isGooglePlayServicesAvailableMethodReturnValue = ((Number)isGooglePlayServicesAvailableMethod.invoke(null, activity)).intValue();

				Class<?> ConnectionResultclass = Class.forName("com.google.android.gms.common.ConnectionResult"); 
				Field successField =  ConnectionResultclass.getField("SUCCESS");
				int connectionResultSuccessReturnValue = ((Number)successField.get(null)).intValue();
				if(log_Enabled) {
					Log.i("google", "connectionResultSuccessReturnValue:"+connectionResultSuccessReturnValue);
					Log.i("google", "isGooglePlayServicesAvailableMethodReturnValue:"+isGooglePlayServicesAvailableMethodReturnValue);
				}

				// set advertiser id
				if(isGooglePlayServicesAvailableMethodReturnValue == connectionResultSuccessReturnValue){
					Class<?> classAdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient"); 
					Method getAdvertisingIdInfoMethod = classAdvertisingIdClient.getMethod("getAdvertisingIdInfo", new Class[] {Context.class});

					Object advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null, activity);

					Method isLimitTrackingEnabledMethod = advertisingIdInfo.getClass().getMethod("isLimitAdTrackingEnabled", new Class[] {});
					limitAdTrackingEnabled = ((Boolean)isLimitTrackingEnabledMethod.invoke(advertisingIdInfo)).booleanValue();

					if(log_Enabled)
						Log.i("google","LAT is ====> "+limitAdTrackingEnabled);

					// Stored before the id is read, so the flag reflects the latest lookup even
					// when the id then stays null.
					isLimitAdTrackingEnabled = limitAdTrackingEnabled;
					
					// The id is read and sent to Unity's "advId" method only when tracking is not
					// limited and the SDK returned a non-null value.
					if(limitAdTrackingEnabled == false) {	
						Method getAdvertisingIdMethod = advertisingIdInfo.getClass().getMethod("getId", new Class[] {});
						advertisingId = (String)getAdvertisingIdMethod.invoke(advertisingIdInfo);
						Log.i("google","ADVID is ====> "+advertisingId);
						mAdvertisingId = advertisingId;
						if(mAdvertisingId !=null) {
							UnityPlayer.UnitySendMessage(callbackHandlerName, "advId", mAdvertisingId);
							Log.v("Unity", "Device Advertisement Id: " + mAdvertisingId);
						}
					}
					else {
						mAdvertisingId = null;
						if(log_Enabled) 
							Log.i("google","Cant get ADVID");
					}

				}else {
					if(log_Enabled) 
						Log.i("google","Cant get ADVID");

				}
			}
			catch (Exception e) {
			}
		}

		/**
		 * Requires adView to exist, because it has no null check. Each forwarding callback builds
		 * a string that starts with the view's request code; later fields are joined with "|".
		 */
		public void setAdListener(final VmaxAdEvents vmaxAdEvents) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.setAdListener(new VmaxAdListener() {
						@Override
						public void onAdReady(VmaxAdView view) {
							Log.e("vmax", "amt: onAdReady");
							UnityBridge.this.adView =adView;	
							if(callbackHandlerName!=null) {
								// Payload is requestCode|adState; for example, request code 2
								// gives "2|" followed by the state's enum name.
								vmaxAdEvents.onAdReady((adView.getRequestCode()+"|"+adView.getAdState()));  
								Log.i("vmax", "unity adViewDidCacheAd");
								if(toast_enabled)
									Toast.makeText(activity, "onAdReady", Toast.LENGTH_SHORT).show();
								// ux type 3: native
								if(adView.getUxType() == 3) {
									nativeAd = adView.getNativeAd();
								}
								Log.i("unity","AdState : "+adView.getAdState().toString());

							}
						}

						@Override
						public void onAdError(VmaxAdError adError, VmaxAdView view) {
							Log.e("vmax", "amt: onAdError error " + adError.getErrorDescription());
							UnityBridge.this.adState = adState;		
							if(callbackHandlerName!=null) {
								// Error payload has four fields; for request code 4 it reads
								// "4|errorCode|title|description" with the SDK's values filled in.
								vmaxAdEvents.onAdError((adView.getRequestCode()+"|"+ adError.getErrorCode()+"|"+adError.getErrorTitle()+"|"+adError.getErrorDescription()));
								if(toast_enabled)
									Toast.makeText(activity, "onAdError", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onAdClick(VmaxAdView view) {
							super.onAdClick(view);
							Log.e("vmax", "amt: onAdClick");
							UnityBridge.this.adView =adView;	
							if(callbackHandlerName!=null) {
								if(toast_enabled)
									Toast.makeText(activity, "onAdClick", Toast.LENGTH_SHORT).show();
								vmaxAdEvents.onAdClick((adView.getRequestCode()+""));
							}
						}

						@Override
						public void onAdMediaStart(VmaxAdView view) {
							super.onAdMediaStart(view);
							Log.e("vmax", "amt: onAdMediaStart");
							Log.i("vmax", "developer onAdMediaStart");
							UnityBridge.this.adView =adView;	
							if(callbackHandlerName!=null) {
								if(toast_enabled)
									Toast.makeText(activity, "onAdMediaStart", Toast.LENGTH_SHORT).show();
								vmaxAdEvents.onAdMediaStart((adView.getRequestCode()+""));
							}
						}

						@Override
						public void onAdClose(VmaxAdView view) {
							Log.e("vmax", "amt: onAdClose");
							UnityBridge.this.adState = adState;
							if(callbackHandlerName!=null) {
								vmaxAdEvents.onAdClose((adView.getRequestCode()+""));
								if(toast_enabled)
									Toast.makeText(activity, "onAdClose", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onAdMediaEnd(boolean completed, long videoDuration, VmaxAdView view) {
							Log.e("vmax", "amt: onAdMediaEnd");
							UnityBridge.this.adState = adState;
							if(callbackHandlerName!=null) {
								// Payload is requestCode|completed|duration; for example, request
								// code 1, a finished video and a duration of 30 give "1|true|30".
								vmaxAdEvents.onAdMediaEnd((adView.getRequestCode()+"|"+String.valueOf(completed) + "|" + String.valueOf(videoDuration)));
								if(toast_enabled)
									Toast.makeText(activity, "onAdMediaEnd", Toast.LENGTH_SHORT).show();
							}

						}

						@Override
						public void onAdMediaExpand(VmaxAdView view) {
							super.onAdMediaExpand(view);
							// The expand, collapse and skippable callbacks catch and print any
							// exception, so a failing Unity-side handler does not reach the SDK.
							try {  
								Log.e("vmax", "amt: onAdMediaExpand");
								if(callbackHandlerName!=null) {
									if(toast_enabled)
										Toast.makeText(activity, "onAdMediaExpand", Toast.LENGTH_SHORT).show();
									vmaxAdEvents.onAdMediaExpand((adView.getRequestCode()+""));
								}
							}catch(Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onAdMediaCollapse(VmaxAdView view) {
							super.onAdMediaCollapse(view);
							try {  
								Log.e("vmax", "amt: onAdMediaCollapse");
								if(callbackHandlerName!=null) {
									if(toast_enabled)
										Toast.makeText(activity, "onAdMediaCollapse", Toast.LENGTH_SHORT).show();
									vmaxAdEvents.onAdMediaCollapse((adView.getRequestCode()+""));
								}
							}catch(Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onAdSkippable(VmaxAdView view) {
							super.onAdSkippable(view);
							try {  
								Log.e("vmax", "amt: onAdSkippable");
								if(callbackHandlerName!=null) {
									if(toast_enabled)
										Toast.makeText(activity, "onAdSkippable", Toast.LENGTH_SHORT).show();
									vmaxAdEvents.onAdSkippable((adView.getRequestCode()+""));
								}
							}catch(Exception e) {
								e.printStackTrace();
							}
						}



						@Override
						public void onAdView(int viewActive, VmaxAdView view) {
							super.onAdView(viewActive, view);
							Log.e("vmax", "amt: onAdView adStatus "+viewActive+" State "+adView.getAdState());
							UnityBridge.this.adState = adState;
							if(callbackHandlerName!=null) {
								// Payload is requestCode|viewActive, passing the SDK's integer
								// unchanged.
								vmaxAdEvents.onAdView((adView.getRequestCode()+"|"+String.valueOf(viewActive)));
								if(toast_enabled)
									Toast.makeText(activity, "onAdView", Toast.LENGTH_SHORT).show();
							}
						}
						@Override
						public void onAdRefresh(VmaxAdView view) {
							Log.e("vmax", "amt: onAdRefresh");
							super.onAdRefresh(view);
							UnityBridge.this.adState = adState;
							if(callbackHandlerName!=null) {
								vmaxAdEvents.onAdRefresh((adView.getRequestCode()+""));
								if(toast_enabled)
									Toast.makeText(activity, "onAdRefresh", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onAdRender(VmaxAdView view) {
							super.onAdRender(view);
							Log.e("vmax", "amt: onAdRender");
							UnityBridge.this.adState = adState;
							if(callbackHandlerName!=null) {
								vmaxAdEvents.onAdRender((adView.getRequestCode()+""));
								if(toast_enabled)
									Toast.makeText(activity, "onAdRender", Toast.LENGTH_SHORT).show();
							}
						}

						// Received and progress events only call the base listener; nothing is
						// forwarded to Unity for them.
						@Override
						public void onAdReceived(VmaxAdView view) {
							super.onAdReceived(view);
						}

						@Override
						public void onAdMediaProgress(int secondsWatched,
								int totalDurationInSeconds, VmaxAdView view) {
							super.onAdMediaProgress(secondsWatched, totalDurationInSeconds,
									view);
						}

					});
				}
			});
		}

		/* Unity calls from its own thread: a getter waits for its job to run on the UI thread */
		private void runOnUiThreadAndWait(Runnable job) {
			// runOnUiThread executes the task at once when already on the UI thread, so calling
			// this from there does not deadlock. An exception leaves the caller's result field
			// holding its previous value.
			FutureTask<Void> task = new FutureTask<Void>(job, null);
			activity.runOnUiThread(task);
			try {
				task.get();
			} catch (Exception e) {
			}
		}

		/**
		 * Blocks the caller until the UI thread has stored the SDK version string.
		 */
		public String getSDkVersion() {
			Log.i("vmax","unity bridge getSDkVersion");
			runOnUiThreadAndWait(new Runnable() {
				public void run() {
					sdkversion =  VmaxSdk.getSDKVersion();	
				}
			});
			return sdkversion;
		}

		public void setRefreshRate(final int rate ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.setRefreshRate(rate);
				}
			});
		}

		public void setUserAge(final int theAge ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// For example, an age of 30 maps to index 1, and 17 or 70 fall through to
					// index 5.
					try {
						// age bracket index: 18-24, 25-34, 35-44, 45-54, 55-64, other
						if(theAge<=24 && theAge>=18) 
							VmaxSdk.getInstance(  ).setUserAge(0);
						else if(theAge<=34 && theAge>=25) 
							VmaxSdk.getInstance(  ).setUserAge(1);
						else if(theAge<=44 && theAge>=35)
							VmaxSdk.getInstance(  ).setUserAge(2);
						else if(theAge<=54 && theAge>=45)
							VmaxSdk.getInstance(  ).setUserAge(3);
						else if(theAge<=64 && theAge>=55)
							VmaxSdk.getInstance(  ).setUserAge(4);
						else 
							VmaxSdk.getInstance(  ).setUserAge(5);
					}
					catch (Exception e) {
					} 
				}
			});
		}

		/**
		 * User city, login id and email go to the SDK singleton, so they apply to every bridge
		 * instance and not only to this view.
		 */
		public void setUserCity(final String theCity ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					VmaxSdk.getInstance().setUserCity(theCity); 
				}
			});	
		}

		public void setLoginId(final String loginId ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					VmaxSdk.getInstance().setLoginId(loginId); 
				}
			});	
		}

		public void setUserEmail(final String theEmail ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					VmaxSdk.getInstance().setUserEmail(theEmail); 
				}
			});	  
		}

		/**
		 * Strings that contain neither word leave the SDK's gender setting unchanged.
		 */
		public void setUserGender(final String theGender ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// "female" contains "male", so it is checked first
					if(theGender.contains("female"))
						VmaxSdk.getInstance().setUserGender(VmaxSdk.Gender.GENDER_FEMALE);
					else if(theGender.contains("male"))
						VmaxSdk.getInstance().setUserGender(VmaxSdk.Gender.GENDER_MALE);

				}
			});	 
		}

		/**
		 * Test mode and device id are forwarded unchanged; with no null check, adView must already
		 * exist.
		 */
		public void setTestDevices(final int testMode, final String testDeviceAvdId ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.setTestDevices(testMode, testDeviceAvdId);
				}
			});	  
		}

		/**
		 * Stored directly on the calling thread, without a UI post; the listener and
		 * setOrientation read it when they fire.
		 */
		public void setCallbackHandlerName(final String callbackHandlerName) {
			this.callbackHandlerName = callbackHandlerName;
		}

		public void setLanguageOfArticle(final String loa) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.setLanguageOfArticle(loa);
				}
			});
		} 

		public void setAdVisiblity(final int visiblity) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.setAdVisibility(visiblity);
				}
			});  
		}

		/**
		 * Forwards a Unity-side click on the native ad; nothing happens when no native ad has been
		 * captured.
		 */
		public void handleAdInteraction() {
			if(log_Enabled)
				Log.i("unity", "onNativeIconClick for Native Ad");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(nativeAd!=null) {
						Log.i("unity", "onNativeIconClick for Icon Ad initiate showUnityNativeIconAd");
						nativeAd.handleAdInteraction();
					}
				}
			});	
		}
		
		/**
		 * Reports a Unity-side impression of the native ad; nothing happens when no native ad has
		 * been captured.
		 */
		public void handleAdImpression() {
			if(log_Enabled)
				Log.i("unity", "handleUnityNativeIconAdImpression for Native Ad");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(nativeAd!=null) {
						Log.i("unity", "handleUnityNativeIconAdImpression rendered");
						nativeAd.handleAdImpression();
					}
				}
			});	
		}

		/**
		 * Reaches Unity's "setOrientation" method with the string unchanged; any failure of the
		 * send is swallowed.
		 */
		public void setOrientation(String orientation) {
			Log.i("vmax", "setOrientation called of UnityBridge: " + orientation);
			try{
				if(callbackHandlerName!=null) {
					UnityPlayer.UnitySendMessage(callbackHandlerName, "setOrientation", orientation);
				}
			}catch(Exception e){

			}
		}

		/**
		 * Releases the view on the UI thread; adView must exist, because there is no null check.
		 */
		protected void onDestroy() {
			if(log_Enabled) 
				Log.i("unity", "onDestroy called");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.onDestroy();
				}
			});
		}

		/**
		 * Each value is taken with getString, which coerces non-strings to text, so {"a":1}
		 * arrives as a=1. Malformed JSON prints a stack trace and sets nothing.
		 */
		public void setCustomData(final String jsonString) {
			Log.i("unity","setCustomData: "+jsonString);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try
					{
						JSONObject jObj = new JSONObject(jsonString);

						HashMap<String,String> data = new HashMap<>();
						Iterator<?> keys = jObj.keys();

						while( keys.hasNext() ){
							String key = (String) keys.next();
							String value = jObj.getString(key); 
							data.put(key, value);
							Log.i("unity","Key: "+key);
							Log.i("unity","Value: "+value);

						}
						adView.setCustomData(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}


		/**
		 * Reads the state on the calling thread without a UI hop; it reports
		 * STATE_AD_NOT_REQUESTED while the view has not been created.
		 */
		public String getAdState() {
			VmaxAdView.AdState mAdState = adView!=null ? adView.getAdState() : VmaxAdView.AdState.STATE_AD_NOT_REQUESTED;
			return mAdState.toString();
		}

		public void enableAdStorage(final boolean status) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.enableAdStorage(status);
				}
			});
		}

		public void setAdmobBannerAdSize(final String size) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.setAdmobBannerAdSize(size);
				}
			});
		}

		/**
		 * Blocks until the view's close result is stored, then returns it.
		 */
		public boolean closeAd() {
			runOnUiThreadAndWait(new Runnable() {
				public void run() {
					closeAdStatus = adView.closeAd();
				}
			});
			return closeAdStatus;
		}

		public void setCloseAfter(final int timeOut) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.setCloseAfter(timeOut);
				}
			});
		}
		
		public void setPackageName(final String packageName) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.setPackageName(packageName);
				}
			});  
		}
		
		/**
		 * Code 0 selects 320x50 and 1 selects 728x90; other values leave the strict size
		 * unchanged.
		 */
		public void setStrictSize(final int strictSize) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(strictSize == 0 ) {
						adView.setStrictSize(VmaxAdView.AdspotSize.STANDARD_BANNER_320x50);
					}else if(strictSize == 1 ) {
						adView.setStrictSize(VmaxAdView.AdspotSize.LEADERBOARD_728x90);
					}

				}
			});
		}
		
		public void keepScreenOn(final boolean val) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.keepScreenOn(val);
				}
			});
		}

		/**
		 * Code 0 requests HD and 1 requests SD; other values are ignored.
		 */
		public void requestMediaQuality(final int val) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(val == 0 ) {
						adView.requestMediaQuality(VmaxAdView.MediaQuality.HD);
					}else if(val == 1 ) {
						adView.requestMediaQuality(VmaxAdView.MediaQuality.SD);
					}
				}
			});
		}
		
		/**
		 * Code 0 silences SDK logging and 1 enables debug logging for every bridge; other values
		 * are ignored.
		 */
		public void setLogLevel(final int val) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(val == 0 ) {
						VmaxSdk.getInstance().setLogLevel(VmaxSdk.LogLevel.NONE);
					}else if(val == 1 ) {
						VmaxSdk.getInstance().setLogLevel(VmaxSdk.LogLevel.DEBUG);
					}
				}
			});  
		}
		
		/**
		 * Only media type 0 (video) is cleared; any other type returns false because the flag is
		 * reset first.
		 */
		public boolean clearCachedMedia(final int mediaType) {
			runOnUiThreadAndWait(new Runnable() {
				public void run() {
					isClearCachedMedia = false;
					if(mediaType == 0 ) {
						isClearCachedMedia = VmaxSdk.getInstance().clearCachedMedia(activity,VmaxSdk.MediaType.VIDEO);
					}
				}
			});
			return isClearCachedMedia;
		}
		
		/**
		 * Both disable switches go to the SDK singleton, so they affect all bridges.
		 */
		public void disableGooglePlayService(final boolean shouldDisableGooglePlayService) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					VmaxSdk.getInstance().disableGooglePlayService(shouldDisableGooglePlayService);
				}
			});
		}
		
		public void disableUidService(final boolean shouldDisableUIDService) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					VmaxSdk.getInstance().disableUidService(shouldDisableUIDService);
				}
			});
		}
		
		/**
		 * Codes 0 to 3 select production, SIT, replica and disabled; any other code leaves the
		 * environment unchanged.
		 */
		public void setEnvironment(final int enviroment) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(enviroment == 0){
						VmaxSdk.getInstance().setEnvironment(AddOns.Environment.PRODUCTION);
					}
					else if(enviroment == 1){
						VmaxSdk.getInstance().setEnvironment(AddOns.Environment.SIT);
					}
					else if(enviroment == 2){
						VmaxSdk.getInstance().setEnvironment(AddOns.Environment.REPLICA);
					}
					else if(enviroment == 3){
						VmaxSdk.getInstance().setEnvironment(AddOns.Environment.DISABLE);
					}
				}});
						
		}

		/**
		 * Pause and resume only stop and restart the view's native refresh; adView must exist.
		 */
		public void onPause() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.pauseRefreshForNative();
				}
		});
		}
		public void onResume() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.resumeRefreshForNative();
				}
		});
		}


		/**
		 * Like each native getter below, this runs on the calling thread, returns null while no
		 * native ad is captured, and turns any exception into null.
		 */
		public String getTitle() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getTitle();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}
		public String getSponsored() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getSponsored();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");
			} catch (Exception e) {
			}
			return str;
		}

		public String getDesc() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getDesc();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");
			} catch (Exception e) {

			}
			return str;
		}

		public String getDesc2() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getDesc2();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");
			} catch (Exception e) {

			}
			return str;
		}

		public String getCtaText() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getCtaText();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");
			} catch (Exception e) {

			}
			return str;
		}

		public String getTagLine() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getDesc2();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}

		public String getRating() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getRating();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}

		public String getDownloads() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getDownloads();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}
		public String getPrice() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getPrice();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}
		public String getSalePrice() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getSalePrice();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}
		public String getPhone() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getPhone();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}
		public String getAddress() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getAddress();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {
			}
			return str;
		}
		public String getDisplayurl() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getDisplayurl();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}
		public String getLikes() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getLikes();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}
		public String getCTAUrl() {
			String str= null;
			try {
				if(nativeAd!=null)
					str = nativeAd.getCTAUrl();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return str;
		}
		/**
		 * Copies the SDK's JSON array into a String[] of the same length with optString.
		 * Non-string entries become their text form; a null array returns null.
		 */
		public String[] getImpressionTracker() {
			String[] arr = null;
			try {
				if(nativeAd!=null) {
					JSONArray urls = nativeAd.getImpressionURL();
					if(urls!=null) {
						arr = new String[urls.length()];
						for(int i=0;i<arr.length;i++) {
							arr[i] = urls.optString(i);
						}
					}
				} else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {

			}
			return arr;	
		}
		/**
		 * Same conversion as the impression tracker; exceptions are printed and logged, and the
		 * result stays null.
		 */
		public String[] getClickTracker() {
			String[] arr = null;
			try {
				if(nativeAd!=null) {
					JSONArray urls = nativeAd.getClickURL();
					Log.e("vmax", "CLICK URLS"+urls.toString());
					if(urls!=null) {
						arr = new String[urls.length()];
						
						for(int i=0;i<arr.length;i++) {
							arr[i] = urls.optString(i);
							Log.e("vmax","CLICK URL each"+urls.optString(i));
						}
					}
				}
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("vmax", "CLICK URLS"+e.getMessage());
			}
			return arr;	
		}

		/**
		 * Two null checks apply: no native ad or no icon image both give a null URL.
		 */
		public String getIconUrl() {
			VmaxImage image = null;
			String url=null;
			try {
				if(nativeAd!=null)
					image = nativeAd.getIcon();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");
				
				if(image!=null)
					url = image.getUrl();
			} catch (Exception e) {

			}
			return url;	
		}

		public String getImageMainUrl() {
			VmaxImage image = null;
			String url=null;
			try {
				if(nativeAd!=null)
					image = nativeAd.getImageMain();
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");
				
				if(image!=null)
					url = image.getUrl();
			} catch (Exception e) {
			}
			return url;	
		}
		
		 public String getCustomImageUrl(){
			Log.d("vmax", "Inside getCustomImageUrl");
			VmaxImage image = null;
			String url=null;
			try {
				if(nativeAd!=null){
					image = nativeAd.getCustomImage();
					Log.d("vmax", "Inside customImage" + image);
				}
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");
				
				if(image!=null)
					url = image.getUrl();
			} catch (Exception e) {
			}
			return url;	
		}
				
		/**
		 * Needs a captured native ad, but takes the URL from the ad view itself.
		 */
		public String getVideoUrl() {
			String url=null;
			try {
				if(nativeAd!=null){
					if(adView != null)
						url = adView.getVideoUrl();
				}
				else
					Log.e("vmax","This restricted api will be exposed only to the trusted app, please contact your account manager for more details");
			} catch (Exception e) {
			}
			return url;	
		}
		
		/**
		 * Unity's player reports the custom VAST ad through onVideoStart/onVideoEnd. A player that
		 * implements VmaxTrackingEventInterface gives the position for the progress events.
		 */
		public void setPlayer(Object object){
			Log.e("vmax", "Inside setPlayer");
			if(object != null)
			Log.e("vmax", "Inside setPlayer_1");
			// The tracker is bound to the current view's spot id and hash, so adView must exist,
			// and each call replaces the previous tracker.
			VastAdEventTracker tracker = new VastAdEventTracker(activity, adView, adView.getAdSpotId(), adView.getHash(), 0);
			// A player object that does not implement the tracking interface, or a null one, falls
			// back to a new UnityVastVideoView.
			tracker.setTrackingEventInterface(object instanceof VmaxTrackingEventInterface ? (VmaxTrackingEventInterface) object : new UnityVastVideoView());
			vmaxCustomVastAd = tracker;
		}
		
		/**
		 * Start and end are forwarded only after setPlayer has built a tracker; before that they
		 * do nothing.
		 */
		public void onVideoStart() {
			if(vmaxCustomVastAd != null)
				vmaxCustomVastAd.onAdStart();
		}
		
		public void onVideoEnd() {
			if(vmaxCustomVastAd != null)
				vmaxCustomVastAd.onAdEnd();
		}
		
		/**
		 * Codes 0 to 3 cache video, image, audio or all media; other codes leave caching
		 * unchanged.
		 */
		public void enableMediaCaching(final int cacheMode) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					System.out.println("enableMediaCaching cacheMode:= "+cacheMode);
					if(cacheMode == 0)
						adView.enableMediaCaching(VmaxSdk.CacheMode.VIDEO);
					else if(cacheMode == 1)
						adView.enableMediaCaching(VmaxSdk.CacheMode.IMAGE);
					else if(cacheMode == 2)
						adView.enableMediaCaching(VmaxSdk.CacheMode.AUDIO);
					else if(cacheMode == 3)
						adView.enableMediaCaching(VmaxSdk.CacheMode.ALL);
					
				}
			});
		}
		
		public void setAdTimeout(final int duration) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adView.setAdTimeout(duration);
				}
			});
		}

		public void setChromium(final boolean isEnabled) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
		
		/**
		 * A null or empty uid is ignored, so a stored UID cannot be cleared through this method.
		 */
		public void setUID(final String uid) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(uid!=null && !TextUtils.isEmpty(uid))
					VmaxSdk.getInstance().setUID(activity, uid);
				}
			});
		}

		public void getUID(final String uid) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
		
		public void release() {
		}
}
