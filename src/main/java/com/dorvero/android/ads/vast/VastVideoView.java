// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.vast;

import android.content.Context;
import android.net.Uri;
import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;

public class VastVideoView extends android.view.TextureView implements VmaxTrackingEventInterface, android.view.TextureView.SurfaceTextureListener {
    public android.graphics.SurfaceTexture surfaceTexture; // SKELETON
    public VastVideoView(Context a0) { super(a0); /* SKELETON */ }
    public void clearMedia() { /* SKELETON */ }
    public int getAdCurrentPosition() { /* SKELETON */ return 0; }
    public int getAdDuration() { /* SKELETON */ return 0; }
    public int getCurrentPosition() { /* SKELETON */ return 0; }
    public int getDuration() { /* SKELETON */ return 0; }
    public boolean isPlaying() { /* SKELETON */ return false; }
    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) { /* SKELETON */ }
    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) { /* SKELETON */ return false; }
    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) { /* SKELETON */ }
    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) { /* SKELETON */ }
    public void pause() { /* SKELETON */ }
    public void release() { /* SKELETON */ }
    public void releasePlayer() { /* SKELETON */ }
    public void releaseVideo() { /* SKELETON */ }
    public void seekTo(int a0) { /* SKELETON */ }
    public void setFullScreen(boolean a0) { /* SKELETON */ }
    public void setOnCompletionListener(InlineVastVideo a0) { /* SKELETON */ }
    public void setOnCompletionListener(InstreamVideoView a0) { /* SKELETON */ }
    public void setOnCompletionListener(VmaxNativeMediaView a0) { /* SKELETON */ }
    public void setOnErrorListener(InlineVastVideo a0) { /* SKELETON */ }
    public void setOnErrorListener(InstreamVideoView a0) { /* SKELETON */ }
    public void setOnErrorListener(VmaxNativeMediaView a0) { /* SKELETON */ }
    public void setOnPreparedListener(InlineVastVideo a0) { /* SKELETON */ }
    public void setOnPreparedListener(InstreamVideoView a0) { /* SKELETON */ }
    public void setOnPreparedListener(VmaxNativeMediaView a0) { /* SKELETON */ }
    public void setVideoURI(Uri a0) { /* SKELETON */ }
    public void setVolume(float a0) { /* SKELETON */ }
    public void start() { /* SKELETON */ }
    public void stopPlayback() { /* SKELETON */ }
    public void stopVideo() { /* SKELETON */ }
}
