/*
 * Drives playback on a Cast receiver instead of on the device, as a PlaybackService whose
 * transport calls are forwarded to the current session's RemoteMediaClient. Session callbacks
 * attach the client when a session starts or resumes, and onBind attaches any session already
 * connected. Failed or ended sessions tear everything down through the private stopPlayback, which
 * ends the session, stops the service and hands playback back to ExoPlayer through
 * PlaybackManager.switchToExo. Each track is loaded as MediaInfo built from PlaybackManager's
 * current request. Status updates from the receiver refresh notification and metadata, and advance
 * the queue when a track finishes.
 */
package com.tellador.service;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.tellador.PlaybackManager;

public class CastPlaybackService extends PlaybackService
        implements SessionManagerListener<CastSession>, RemoteMediaClient.Listener {

    static final String TAG = CastPlaybackService.class.getName();

    // Members
    private CastContext castContext;
    /**
     * Client of the attached session. It is null until attachSession finds one and again after
     * stopPlayback, and every transport method checks it first.
     */
    private RemoteMediaClient remoteMediaClient;
    /**
     * Set once a finished-track idle status has been acted on, so repeated FINISHED updates call
     * PlaybackManager.next only once. Any other status clears it.
     */
    private boolean idleHandled;

    @Override
    public boolean isOfflineMode() {
        // Always false: tracks are handed to the receiver as stream URLs.
        return false;
    }

    @Override
    public boolean isStreamingEnabled() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers for CastSession events so session start, resume and end reach the callbacks
        // below; onDestroy removes the same registration.
        castContext = CastContext.getSharedInstance(this);
        castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        castContext.getSessionManager().removeSessionManagerListener(this, CastSession.class);
        stopPlayback();
    }

    @Override
    public IBinder onBind(Intent intent) {
        final IBinder binder = super.onBind(intent);
        // Picks up a session that was connected before this listener was registered; a null or
        // unconnected session changes nothing.
        attachSession(castContext.getSessionManager().getCurrentCastSession());
        return binder;
    }

    @Override
    protected void prepareCurrentTrack() {
        super.prepareCurrentTrack();

        // Without a client the track cannot be sent, so the whole cast path is torn down and
        // playback returns to ExoPlayer.
        if (remoteMediaClient == null) {
            Log.e(TAG, "Cant load - no client");
            stopPlayback();
            return;
        }
        loadAlbumArt();

        final String defaultType = "audio/mp3";

        activateSession();

        // Title, artist, album and artwork all come from the same current request that supplies
        // the stream URL.
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        mediaMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, PlaybackManager.getCurrentRequest().title);
        mediaMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_ARTIST, PlaybackManager.getCurrentRequest().artist);
        mediaMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_ALBUM_TITLE, PlaybackManager.getCurrentRequest().albumTitle);
        mediaMetadata.addImage(new WebImage(
                Uri.parse(PlaybackManager.getCurrentRequest().imageUrl)));

        // audio/mp3 is sent as the content type whatever the stream's actual format.
        MediaInfo mediaInfo = new MediaInfo.Builder(PlaybackManager.getCurrentRequest().streamUrl)
                .setContentType(defaultType)
                .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                .setMetadata(mediaMetadata)
                .setStreamDuration(PlaybackManager.getCurrentRequest().durationSeconds)
                .build();

        try {
            // Autoplay is true and the start position is 0, so each load begins the track from its
            // start; an IllegalStateException from the client aborts casting.
            remoteMediaClient.load(mediaInfo, true, 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopPlayback();
            return;
        }

        // Reached only after the load request was sent without an exception.
        startForegroundNotification();
    }

    @Override
    public void play() {
        if (remoteMediaClient == null) {
            Log.e(TAG, "Cant play - no client");
            stopPlayback();
            return;
        }

        remoteMediaClient.play();
        startForegroundNotification();
    }

    @Override
    public void pause() {
        // Leaves the foreground but keeps the notification, and does so before the client check,
        // so even with no client the service is no longer foreground.
        stopForeground(false);

        if (remoteMediaClient == null) {
            Log.e(TAG, "Cant pause - no client");
            stopPlayback();
            return;
        }

        remoteMediaClient.pause();
        updateNotification();
    }

    @Override
    public void stopPlayback(boolean broadcast) {
        // Both values of broadcast lead to the same full teardown.
        stopPlayback();
    }

    @Override
    public long getPosition() {
        if (remoteMediaClient == null) {
            Log.e(TAG, "Cant get seek - no client");
            return 0;
        }

        // The client's estimate of the receiver's position, which is 0 when no client is attached.
        return remoteMediaClient.getApproximateStreamPosition();
    }

    @Override
    public boolean isPlaying() {
        if (remoteMediaClient == null) {
            return false;
        }

        // With a client but no status yet, or an UNKNOWN player state, the cast counts as playing,
        // for example straight after load before the receiver's first status arrives.
        if (!hasKnownPlayerState()) {
            return true;
        }

        MediaStatus status = remoteMediaClient.getMediaStatus();
        if (status == null) {
            return false;
        }

        int state = status.getPlayerState();
        return state == MediaStatus.PLAYER_STATE_PLAYING ||
                 state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /**
     * True only when a client exists and its last status reports a state other than UNKNOWN.
     */
    public boolean hasKnownPlayerState() {
        if (remoteMediaClient == null) {
            return false;
        }

        MediaStatus status = remoteMediaClient.getMediaStatus();
        if (status != null && status.getPlayerState() != MediaStatus.PLAYER_STATE_UNKNOWN) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean canSkip() {
        if (remoteMediaClient == null) {
            return false;
        }

        // Skipping is allowed only while the receiver reports PLAYING or PAUSED; BUFFERING, IDLE,
        // UNKNOWN or no status all block it.
        MediaStatus status = remoteMediaClient.getMediaStatus();
        if (status == null) {
            return false;
        }

        int state = status.getPlayerState();
        return state == MediaStatus.PLAYER_STATE_PLAYING ||
                state == MediaStatus.PLAYER_STATE_PAUSED;
    }

    // PRIVATE

    private void stopPlayback() {
        // Detaches from the client first so no further status updates reach onStatusUpdated during
        // teardown; repeat calls find the client already null.
        if (remoteMediaClient != null) {
            remoteMediaClient.removeListener(this);
        }
        remoteMediaClient = null;

        // endCurrentSession(true) also stops casting on the receiver; sessions that are neither
        // connected nor connecting are skipped.
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        if (castSession != null && (castSession.isConnected() || castSession.isConnecting())) {
            castContext.getSessionManager().endCurrentSession(true);
        }

        stopForeground(true);
        stopSelf();
        // Control returns to the local ExoPlayer path after this service has asked to stop itself.
        PlaybackManager.switchToExo();
        postPlaybackAction();
    }

    // Cast Listeners

    @Override
    public void onSessionStarting(CastSession castSession) {
        Log.i(TAG, "onSessionStarting");
    }

    @Override
    public void onSessionStarted(CastSession castSession, String sessionId) {
        Log.i(TAG, "onSessionStarted");
        // A started or resumed session supplies the client that later load and transport calls
        // use.
        attachSession(castSession);
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int error) {
        Log.i(TAG, "onSessionStartFailed");
        // A session that fails to start or resume, or that ends, leaves nothing to play on, so all
        // three cases share the same teardown.
        stopPlayback();
    }

    @Override
    public void onSessionEnding(CastSession castSession) {
        Log.i(TAG, "onSessionEnding");
    }

    @Override
    public void onSessionEnded(CastSession castSession, int error) {
        Log.i(TAG, "onSessionEnded");
        stopPlayback();
    }

    @Override
    public void onSessionResuming(CastSession castSession, String sessionId) {
        Log.i(TAG, "onSessionResuming");
    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
        Log.i(TAG, "onSessionResumed");
        attachSession(castSession);
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int error) {
        Log.i(TAG, "onSessionResumeFailed");
        stopPlayback();
    }

    @Override
    public void onSessionSuspended(CastSession castSession, int reason) {
        Log.i(TAG, "onSessionSuspended");
    }

    private void attachSession(CastSession castSession) {
        // A null session, or one not connected yet and so without a client, leaves
        // remoteMediaClient as it was.
        if (castSession != null && castSession.getRemoteMediaClient() != null) {
            remoteMediaClient = castSession.getRemoteMediaClient();
            // Status changes from this client now arrive in onStatusUpdated.
            remoteMediaClient.addListener(this);
        }
    }

    // Remote Media Listeners

    @Override
    public void onStatusUpdated() {
        Log.i(TAG, "onStatusUpdated");

        // A status callback with no attached client stops casting entirely.
        if (remoteMediaClient == null) {
            Log.e(TAG, "Cant get status - no client");
            stopPlayback();
            return;
        }

        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
        if (mediaStatus == null) {
            Log.i(TAG, "status is null");
            return;
        }

        int idleReason = mediaStatus.getIdleReason();
        // Example: the updates IDLE/FINISHED, IDLE/FINISHED, then PLAYING call
        // PlaybackManager.next once, and the PLAYING update clears idleHandled for the next track.
        if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE &&
                idleReason == MediaStatus.IDLE_REASON_FINISHED) {
            if (idleHandled) {
                Log.i(TAG, "Already idle; ignoring");
            } else {
                Log.i(TAG, "Track finished playing. Advancing to next track");
                idleHandled = true;
                PlaybackManager.next(true);
            }
        } else {
            // Any other state, including IDLE for a reason other than FINISHED, refreshes the
            // playback action, the notification and the metadata.
            Log.i(TAG, "Remote player status changed: " + mediaStatus.getPlayerState());
            idleHandled = false;
            postPlaybackAction();
            updateNotification();
            updateMetadata();
        }
    }

    @Override
    public void onMetadataUpdated() {
        // The remaining client callbacks are only logged; state changes are handled in
        // onStatusUpdated.
        Log.i(TAG, "onMetadataUpdated");
    }

    @Override
    public void onQueueStatusUpdated() {
        Log.i(TAG, "onQueueStatusUpdated");
    }

    @Override
    public void onPreloadStatusUpdated() {
        Log.i(TAG, "onPreloadStatusUpdated");
    }

    @Override
    public void onSendingRemoteMediaRequest() {
        Log.i(TAG, "onSendingRemoteMediaRequest");
    }

    @Override
    public void onAdBreakStatusUpdated() {
    }
}
