/*
 * Plays a camera's video stream on a SurfaceView using IjkMediaPlayer. When the surface is
 * created, or the quality is switched, preparePlayer releases any old player, builds a new
 * low-latency one and asks the camera for the stream URI. That answer reaches onStreamURIReceived,
 * which sets the source and starts asynchronous preparation with an error timeout. onPrepared then
 * cancels the timeout, chooses audio tracks, enables the optional controller and reports the video
 * size, while the animation overlay moves between loading, error and hidden states.
 */
package pl.bralelix.android.rtsp.view;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.Optional;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Collections;

import pl.bralelix.android.rtsp.model.AbstractCamera;
import pl.bralelix.android.rtsp.widget.RtspPlayerController;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class RtspPlayerView extends SurfaceView implements SurfaceHolder.Callback, IMediaPlayer.OnPreparedListener,
		IMediaPlayer.OnErrorListener, RtspPlayerController.PlayerControl, AbstractCamera.StreamURIReceivedListener {

	private final String TAG = RtspPlayerView.class.getSimpleName();

	/**
	 * Receives the stream URI once it is known and the video dimensions once preparation
	 * completes.
	 */
	public interface VideoChangedListener {

		void onVideoURIChanged(String uri);

		void onVideoSizeChanged(int width, int height);

	}

	private final PlayerAnimationView playerAnimationView;
	/**
	 * Posts showErrorIcon if preparation has not finished in time; onPrepared removes it.
	 */
	private final Handler timeoutHandler = new Handler();
	/**
	 * Kept as one Runnable instance so that removeCallbacks in onPrepared matches the one that was
	 * posted.
	 */
	private final Runnable showErrorIcon;
	/**
	 * Replaced on each preparePlayer call and null after releasePlayer; only the latest instance
	 * accepts a stream URI.
	 */
	private IjkMediaPlayer mediaPlayer = null;
	private RtspPlayerController playerController = null;

	private final AbstractCamera camera;
	private VideoChangedListener videoChangedListener = null;
	private boolean useHdStream = false;
	private boolean fullScreen = false;

	private final boolean playAudio;

	private RtspPlayerView(Context context, AbstractCamera camera, boolean playAudio) {
        super(context);
        this.camera = camera;
        this.playAudio = playAudio;
        playerAnimationView = new PlayerAnimationView(context);
        showErrorIcon = playerAnimationView::showErrorIcon;
    }

	/**
	 * Registers the view as its own surface callback, so playback starts once the surface is
	 * created.
	 */
	public static RtspPlayerView newInstance(Context context, int id, AbstractCamera camera, boolean playAudio) {
        RtspPlayerView view = new RtspPlayerView(context, camera, playAudio);
        view.setId(id);
        view.getHolder().addCallback(view);
        return view;
    }

    public PlayerAnimationView getPlayerAnimationView() {
	    return playerAnimationView;
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    preparePlayer();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// nothing
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// nothing
	}

	@Override
	public void onStreamURIReceived(URI videoUri) {
		try {
			String videoUriStr = videoUri.toString();
			if (videoChangedListener != null) {
				videoChangedListener.onVideoURIChanged(videoUriStr);
			}
			// mediaPlayer is set here because preparePlayer creates it before asking the camera
			// for the URI, and passes on only the answer meant for it.
			mediaPlayer.setDataSource(videoUriStr);
			mediaPlayer.setDisplay(getHolder());
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// If onPrepared has not run 10,000 ms after this, the error icon is shown.
			timeoutHandler.postDelayed(showErrorIcon, 10_000);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			playerAnimationView.showErrorIcon();
		}
	}

	@Override
	public void onPrepared(IMediaPlayer mediaPlayer) {
		timeoutHandler.removeCallbacks(showErrorIcon);
		// Every audio track is deselected first, so one plays when playAudio is set and none plays
		// otherwise.
		disableAllAudioTracks();
		if (playAudio) {
			// play just the first audio track
			enableFirstAudioTrack();
		}
		// Width over height: 1920x1080 gives about 1.78, above 1.2, so the full-screen button
		// shows; a 1080x1920 portrait stream gives 0.56, so it stays hidden.
		float frameRatio = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
		if (playerController != null) {
			playerController.setEnabled(true);
			playerController.setFullScreenControlEnabled(frameRatio > 1.2);
			showPlayerController();
		}
		if (videoChangedListener != null) {
			videoChangedListener.onVideoSizeChanged(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
		}
		playerAnimationView.hide();
	}

	@Override
	public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
		playerAnimationView.showErrorIcon();
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		showPlayerController();
		// Returns false so the touch is not consumed here; it only shows the controller if that is
		// enabled.
		return false;
	}

	@Override
	public boolean isStreamHD() {
		return useHdStream;
	}

	@Override
	public void setStreamHD(boolean streamHD) {
		this.useHdStream = streamHD;
		// Switching quality restarts the whole player, releasing the current one and requesting
		// the other stream.
		preparePlayer();
	}

	@Override
	public boolean isFullScreen() {
		return fullScreen;
	}

	@Override
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		// Only the flag and the controller change here; the controller's click handler requests
		// the orientation change through FullScreenController.
		showPlayerController();
	}

	public void setVideoChangedListener(VideoChangedListener videoChangedListener) {
		this.videoChangedListener = videoChangedListener;
	}

	public void addPlayerController(ViewGroup anchor, RtspPlayerController.FullScreenController fullScreenController) {
		playerController = new RtspPlayerController(getContext());
		playerController.setMediaPlayer(this);
		playerController.setAnchorView(anchor);
		playerController.setFullScreenController(fullScreenController);
		// Starts disabled so that touches can't show it before onPrepared enables it.
		playerController.setEnabled(false);
    }

	private void enableFirstAudioTrack() {
		logDebug("enableFirstAudioTrack()");
		Optional.ofNullable(mediaPlayer.getTrackInfo())
				.ifPresent(trackInfo -> {
					// Counts from -1 so the index matches the track's position; for tracks [video,
					// audio, audio], index 1 is selected and the loop stops.
					int audioTrack = -1;
					for (IjkTrackInfo ijkTrackInfo : trackInfo) {
						audioTrack++;
						if (ijkTrackInfo.getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
							logDebug(MessageFormat.format("Audio track {0} enabled", audioTrack));
							mediaPlayer.selectTrack(audioTrack);  // play ONLY this audio track
							break;
						}
					}
				});
	}

	private void disableAllAudioTracks() {
		logDebug("disableAllAudioTracks()");
		Optional.ofNullable(mediaPlayer.getTrackInfo())
				.ifPresent(trackInfo -> {
					int track = -1;
					for (IjkTrackInfo ijkTrackInfo : trackInfo) {
						track++;
						logDebug(MessageFormat.format("Found track {0}, type {1}", track, ijkTrackInfo.getTrackType()));
						if (ijkTrackInfo.getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
							logDebug(MessageFormat.format("Audio track {0} disabled", track));
							mediaPlayer.deselectTrack(track);
						}
					}
				});
	}

	private void logDebug(String message) {
		Log.d(TAG, message);
	}

	private void showPlayerController() {
		if (playerController != null && playerController.isEnabled()) {
			playerController.show();
		}
	}

	private void preparePlayer() {
		playerAnimationView.showLoadingAnimation();
		// The previous player is released before it is replaced, so the check below discards its
		// pending URI answer.
		releasePlayer();
		mediaPlayer = new IjkMediaPlayer();
		mediaPlayer.setOnErrorListener(this);
		// Forces RTSP over TCP, allows frame drops and turns off caching and buffering, which
		// keeps latency low.
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", "1");
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", "0");
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", "0");
		try {
			// Only the player that asked takes the answer: one released or replaced since then
			// (pause, a quicker quality switch) lets it go.
			IjkMediaPlayer requestingPlayer = mediaPlayer;
			camera.getStreamAsync(useHdStream, Collections.singleton(uri -> {
				if (mediaPlayer == requestingPlayer) {
					onStreamURIReceived(uri);
				}
			}));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			playerAnimationView.showErrorIcon();
		}
	}

	/**
	 * Public so the host can stop playback; URI answers that arrive later for the released player
	 * are ignored because the field no longer matches it.
	 */
	public void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

}
