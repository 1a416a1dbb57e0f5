// Stand-in for the ijkplayer library's IjkMediaPlayer (native ffmpeg player, not served by any
// package registry). It plays nothing: it asks the RTSP server named by the data source for the
// stream's description (RTSP DESCRIBE over TCP, SDP answer) and, like the real player with its
// default start-on-prepared, reports the video size and then prepared (playing) with the tracks
// the SDP lists, or an error when the server cannot be reached or refuses.
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final int TIMEOUT_MS = 5000;

    private final Handler handler;
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;

    private String dataSource;
    private volatile boolean released;
    private boolean playing;
    private int videoWidth;
    private int videoHeight;
    private IjkTrackInfo[] trackInfo;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setOption(int category, String name, String value) {
        // RTSP over TCP is the only transport this stand-in speaks; other options change nothing.
    }

    public void setDataSource(String path) throws IOException {
        if (path == null || !path.startsWith("rtsp://")) {
            throw new IOException("Not an RTSP address: " + path);
        }
        dataSource = path;
    }

    /**
     * Empty here, while the real player renders its video into the holder's surface.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    /**
     * Empty here, unlike the real player, which draws the video onto the given surface.
     */
    public void setSurface(Surface surface) {
    }

    public void setAudioStreamType(int streamType) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void prepareAsync() {
        final String source = dataSource;
        new Thread(() -> {
            String sdp;
            try {
                sdp = describe(source);
            } catch (IOException e) {
                handler.post(() -> {
                    if (!released && onErrorListener != null) {
                        onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, 0);
                    }
                });
                return;
            }
            handler.post(() -> onDescribed(sdp));
        }, "ijk-stand-in").start();
    }

    private void onDescribed(String sdp) {
        if (released) {
            return;
        }
        List<IjkTrackInfo> tracks = new ArrayList<>();
        boolean inVideo = false;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                inVideo = line.startsWith("m=video");
                tracks.add(new IjkTrackInfo(inVideo ? IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO
                        : line.startsWith("m=audio") ? IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        : IjkTrackInfo.MEDIA_TRACK_TYPE_UNKNOWN));
            } else if (inVideo && line.startsWith("a=x-dimensions:")) {
                String[] size = line.substring("a=x-dimensions:".length()).trim().split(",");
                videoWidth = Integer.parseInt(size[0].trim());
                videoHeight = Integer.parseInt(size[1].trim());
            }
        }
        trackInfo = tracks.toArray(new IjkTrackInfo[0]);
        if (videoWidth > 0 && videoHeight > 0 && onVideoSizeChangedListener != null) {
            // The sample aspect ratio is always reported as 1:1 here; the real player passes the
            // stream's own ratio.
            onVideoSizeChangedListener.onVideoSizeChanged(this, videoWidth, videoHeight, 1, 1);
        }
        playing = true;
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
    }

    /** RTSP DESCRIBE of the source; the SDP body, or IOException when not answered with 200. */
    private static String describe(String source) throws IOException {
        String rest = source.substring("rtsp://".length());
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        String userInfo = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = Uri.decode(authority.substring(0, at));
            authority = authority.substring(at + 1);
        }
        int colon = authority.lastIndexOf(':');
        String host = colon < 0 ? authority : authority.substring(0, colon);
        int port = colon < 0 ? 554 : Integer.parseInt(authority.substring(colon + 1));

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            StringBuilder request = new StringBuilder()
                    .append("DESCRIBE rtsp://").append(authority).append(path).append(" RTSP/1.0\r\n")
                    .append("CSeq: 1\r\n")
                    .append("Accept: application/sdp\r\n");
            if (userInfo != null) {
                request.append("Authorization: Basic ")
                        .append(Base64.encodeToString(userInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                        .append("\r\n");
            }
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();

            InputStream in = socket.getInputStream();
            String status = readLine(in);
            int contentLength = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(header.substring("content-length:".length()).trim());
                }
            }
            String[] parts = status.split(" ");
            if (parts.length < 2 || !"200".equals(parts[1])) {
                throw new IOException("RTSP DESCRIBE answered: " + status);
            }
            byte[] body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                int n = in.read(body, read, contentLength - read);
                if (n < 0) {
                    throw new IOException("Connection closed");
                }
                read += n;
            }
            return new String(body, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            throw new IOException("Connection closed");
        }
        return line.toString("UTF-8");
    }

    /**
     * Does nothing here, while the real player starts or resumes playback. isPlaying becomes true
     * from the prepared step alone.
     */
    public void start() {
    }

    public boolean isPlaying() {
        return playing && !released;
    }

    public IjkTrackInfo[] getTrackInfo() {
        return trackInfo;
    }

    /**
     * Both track calls are ignored here, where the real player switches the selected stream.
     */
    public void selectTrack(int track) {
    }

    public void deselectTrack(int track) {
    }

    /**
     * Only sets flags here, while the real player frees its native player. A DESCRIBE already
     * under way still finishes, and its posted callbacks then see released and do nothing.
     */
    public void release() {
        released = true;
        playing = false;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }
}
