// Stand-in for the Google Cast SDK (a device): the receiver's media player. It keeps the loaded
// media and a player state that load/play/pause change; finishTrack() is the receiver finishing a
// track by itself, for the start and the tests to call.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.List;

/** Listeners hear each status change on the main looper, as a receiver's reply arrives later. */
public class RemoteMediaClient {
    private final CastSession session;
    private final List<Listener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private long position;
    private long playingSince;

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Refused (IllegalStateException) once the session has ended. */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        if (!session.isConnected()) {
            throw new IllegalStateException("session not connected");
        }
        this.mediaInfo = mediaInfo;
        setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, 0, playPosition);
    }

    public void play() {
        if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, 0, position);
        }
    }

    public void pause() {
        if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            setState(MediaStatus.PLAYER_STATE_PAUSED, 0, getApproximateStreamPosition());
        }
    }

    /** Milliseconds into the loaded media. */
    public long getApproximateStreamPosition() {
        return isPlaying() ? position + SystemClock.elapsedRealtime() - playingSince : position;
    }

    /** Null until something is loaded. */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** Device side: the receiver reaches the end of the track (IDLE, reason FINISHED). */
    public void finishTrack() {
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, getApproximateStreamPosition());
    }

    private boolean isPlaying() {
        return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    private void setState(int playerState, int idleReason, long newPosition) {
        position = newPosition;
        playingSince = SystemClock.elapsedRealtime();
        mediaStatus = new MediaStatus(playerState, idleReason);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : new ArrayList<>(listeners)) l.onStatusUpdated();
            }
        });
    }

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }
}
