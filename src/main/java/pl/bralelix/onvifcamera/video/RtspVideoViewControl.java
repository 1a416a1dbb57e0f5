/*
 * Wraps one IjkMediaPlayer together with a TextureRenderView. setRender ties the view's surface to
 * the surface field. setVideoPath releases any current player and builds a new one that draws on
 * that field, and start then plays it. Listeners are read when each callback fires, so setting
 * them after setVideoPath still takes effect. Because the surface field outlives the players, the
 * view reaches the player whether it becomes ready before or after setVideoPath.
 */
package pl.bralelix.onvifcamera.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

import pl.bralelix.onvifcamera.ijk.TextureRenderView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Drives one ijk player for VideoFragment and draws it on a TextureRenderView. Each video path
 * gets a new player; the listeners set here hear it (size before prepared).
 */
class RtspVideoViewControl {

    /**
     * Null before the first setVideoPath and after release; isPlaying and start check for this.
     */
    private IjkMediaPlayer mediaPlayer;
    private TextureRenderView renderView;
    private Surface surface;

    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setRender(TextureRenderView view, int aspectRatio) {
        renderView = view;
        view.setAspectRatio(aspectRatio);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // A texture that arrives after setVideoPath is handed to the running player here.
                setSurface(new Surface(texture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // player no longer draws on it.
                setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        // A view that is already available will not call onSurfaceTextureAvailable again, so its
        // surface is taken now; otherwise it stays null until the callback.
        setSurface(view.isAvailable() ? new Surface(view.getSurfaceTexture()) : null);
    }

    private void setSurface(Surface newSurface) {
        surface = newSurface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setVideoPath(String path) {
        // The previous player is released first, so each path plays on a fresh player and old
        // callbacks stop.
        release(false);
        mediaPlayer = new IjkMediaPlayer();
        // RTSP is carried over TCP instead of UDP.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
        mediaPlayer.setOnErrorListener((mp, what, extra) -> onErrorListener != null && onErrorListener.onError(mp, what, extra));
        mediaPlayer.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        });
        // The render view gets the size before the outer listener, so the view is already resized
        // when that listener runs.
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height, sarNum, sarDen) -> {
            if (renderView != null) {
                renderView.setVideoSize(width, height);
            }
            if (onVideoSizeChangedListener != null) {
                onVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
            }
        });
        mediaPlayer.setOnPreparedListener(mp -> {
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            // The surface may still be null here; setSurface passes it on once the texture is
            // ready.
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A failure of setDataSource is reported through the same error listener, with
            // MEDIA_ERROR_UNKNOWN and extra 0.
            if (onErrorListener != null) {
                onErrorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Frees the native player; calling it again, or before any path was set, does nothing.
     */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Returns the current frame as drawn on the view; setRender must have been called first.
     */
    public Bitmap getBitmap() {
        return renderView.getBitmap();
    }
}
