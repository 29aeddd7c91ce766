package com.dorvero.unity.plugin.android;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class VmaxMainActivity extends UnityPlayerActivity {
	
	/**
	 * Calls the focus handler on every resume; the log tag and text do not match this callback.
	 */
	@Override
	protected void onPostResume() {
	    super.onPostResume();
	    // Treat the window as focused again once the activity has resumed
	    onWindowFocusChanged(true);
	    
	   
	    
	    Log.d("TEST", "OnPause");
	}

}
