package com.dorvero.android.ads.vast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

/**
 * The SDK's video player view: a TextureView that plays one media URI through its own
 * MediaPlayer and reports to the MediaPlayer listeners set on it. Positions and durations are in
 * milliseconds and read 0 until the media is prepared. The player is used under the view's lock,
 * since VastEventTracker reads the position from its own thread.
 */
public class VastVideoView extends TextureView implements VmaxTrackingEventInterface, TextureView.SurfaceTextureListener {

    /**
     * Set when the texture becomes available and cleared when it is destroyed. Null while there is
     * no texture.
     */
    public SurfaceTexture surfaceTexture;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    /**
     * Guards every player call, since MediaPlayer throws IllegalStateException before it is
     * prepared. Cleared by stopPlayback and release.
     */
    private boolean prepared;
    private boolean fullScreen;
    /**
     * Kept so that a player prepared later gets it in onPrepared.
     */
    private float volume = 1.0f;
    /**
     * Stays 0 until prepared; onMeasure then falls back to the default size.
     */
    private int videoWidth;
    private int videoHeight;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public VastVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        // This is read when preparation ends, so it may be set before or after setVideoURI.
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
        // A listener set after setVideoURI goes straight to the current player. One set before is
        // applied when the player is made.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(listener);
        }
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(listener);
        }
    }

    /**
     * Drops any earlier media and starts preparing this one. The prepared listener is told when
     * playback can start; a URI that cannot be opened goes to the error listener.
     */
    public void setVideoURI(Uri uri) {
        // Keeps only one player alive; the previous one is reset and freed first.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the listener runs, so the listener can start playback and read the
                // duration.
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                mp.setVolume(volume, volume);
                // Remeasures now that the video size is known.
                requestLayout();
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(UrlUtils.rewriteHost(uri.toString())));
            // With no texture yet, onSurfaceTextureAvailable attaches the surface later.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "VastVideoView cannot open " + uri + ": " + e);
            // A failed open is reported like a player I/O error. prepared stays false, so the
            // other calls do nothing.
            if (onErrorListener != null) {
                onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    public synchronized void start() {
        // Before preparation this does nothing; playback is started from the prepared listener.
        if (mediaPlayer != null && prepared) {
            // A surface torn down while paused is made again from the view's texture.
            if (surface == null && getSurfaceTexture() != null) {
                surface = new Surface(getSurfaceTexture());
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.start();
        }
    }

    public synchronized void pause() {
        // isPlaying already checks the player and prepared, and the lock is reentrant.
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public synchronized void seekTo(int millis) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(millis);
        }
    }

    public synchronized boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public synchronized int getCurrentPosition() {
        // Returns 0 rather than throwing when VastEventTracker polls before preparation.
        return (mediaPlayer != null && prepared) ? mediaPlayer.getCurrentPosition() : 0;
    }

    public synchronized int getDuration() {
        return (mediaPlayer != null && prepared) ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getAdCurrentPosition() {
        return getCurrentPosition();
    }

    @Override
    public int getAdDuration() {
        return getDuration();
    }

    /**
     * 0 mutes and 1 is full volume. It is kept for media prepared later.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null && prepared) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * In full screen the video fills the view; otherwise it keeps its own aspect ratio.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (!fullScreen && videoWidth > 0 && videoHeight > 0) {
            // For example, a 1280x720 video in a 600x600 view is shown at 600x337.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    public synchronized void stopPlayback() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
            // A stopped player must be prepared again. Clearing the flag turns start, seekTo and
            // the getters into no-ops until setVideoURI.
            prepared = false;
        }
    }

    /**
     * Frees the player; setVideoURI makes a new one.
     */
    public synchronized void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared even when there is no player, so a later start does nothing.
        prepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        surface = new Surface(surfaceTexture);
        // Without a player, setVideoURI attaches this surface when it makes one.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * Also called by the player's owner when it hides the view while paused.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // Detaches the player before the surface is released, so it never draws into a freed
            // surface.
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        this.surfaceTexture = null;
        // True lets the TextureView release the texture. start builds a new surface from
        // getSurfaceTexture when one is back.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
