/*
 * Plays the current track on the device with ExoPlayer, holding a Wi-Fi lock, a partial wake lock
 * and audio focus while it plays. onCreate builds the player and locks once; prepareCurrentTrack
 * loads a new stream and starts it. play, pause and stopPlayback toggle the player's playWhenReady
 * flag and take or release the locks, focus and foreground state through acquireLocks and
 * releaseResources. Player events advance to the next track when one ends, and refresh metadata,
 * notification and position while playing. Focus changes pause, duck or resume playback, with
 * resumeOnFocus linking a transient loss to the later regain.
 */
package com.tellador.service;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.tellador.PlaybackManager;
import com.tellador.ui.PlaybackLogger;

/**
 * Playback service that plays tracks locally with ExoPlayer.
 */
public class ExoPlaybackService extends PlaybackService
        implements AudioManager.OnAudioFocusChangeListener, com.google.android.exoplayer2.Player.EventListener {

    private static final String TAG = ExoPlaybackService.class.getName();

    /**
     * Created in onCreate, then released and nulled in onDestroy; most methods check for null so
     * calls after that do nothing.
     */
    private SimpleExoPlayer player;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set only by a transient focus loss while playing, so that the following focus gain resumes;
     * cleared by that gain and by every releaseResources call.
     */
    private boolean resumeOnFocus;
    private AudioManager audioManager;

    private Handler handler;
    private com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter;
    private DataSource.Factory mediaDataSourceFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();

        bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();

        // Produces DataSource instances through which media data is loaded.
        String userAgent = "TellaDor";
        // Every stream, HLS or progressive, is read through this factory, which sends the user
        // agent built from the fixed name and reports transfers to the bandwidth meter.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, userAgent), bandwidthMeter);

        // Create the player
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();

        // Registers this service for the state and error callbacks at the end of the class.
        player.addListener(this);

        // Create the wifi and wake locks
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "TellaDor");
        // Both locks start unheld and are taken only through acquireLocks; releaseResources checks
        // isHeld before each release so repeated calls do not release twice.
        wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TellaDor");

        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Abandons focus, leaves the foreground removing the notification, and drops the locks
        // before the player is released.
        releaseResources(true);

        if (player != null) {
            player.release();
            // Nulled so later isPlaying, getPosition and play calls see no player.
            player = null;
        }

        postPlaybackAction();
        super.onDestroy();
    }

    @Override
    public boolean isOfflineMode() {
        return true;
    }

    @Override
    public boolean isStreamingEnabled() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        // Playing means the player exists, is in STATE_READY and player.getPlayWhenReady() also holds. A
        // buffering or ended player counts as not playing.
        return player != null && isPlayerReady() && player.getPlayWhenReady();
    }

    @Override
    public long getPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }


    /**
     * Requests audio focus and starts playback of the loaded track if it is not already playing.
     */
    @Override
    public void play() {
        Log.i(TAG, "processPlayRequest");

        // Does nothing without a player or current track, or when already playing, so repeated
        // play calls don't request focus again.
        if (player != null && hasCurrentTrack()) {
            if (!isPlaying()) {
                requestAudioFocus();
                startPlayer();
                startForegroundNotification();
                updatePlaybackPosition();
                acquireLocks();
            }
        }
    }

    @Override
    public void pause() {
        Log.i(TAG, "processPauseRequest");

        // Only a ready player with playWhenReady set can be paused; a buffering one logs a warning
        // and is left as is.
        if (isPlaying()) {
            player.setPlayWhenReady(false);
            // false keeps audio focus and the notification while dropping the locks, so play can
            // later resume the same track.
            releaseResources(false);

            postPlaybackAction();
            updateNotification();
            updatePlaybackPosition();
        } else {
            Log.w(TAG, "Unable to pause");
        }
    }

    @Override
    public void stopPlayback(boolean broadcast) {
        Log.i(TAG, "processStopRequest");

        // When not playing, only a warning is logged: there is no broadcast, no release, and the
        // service keeps running.
        if (isPlaying()) {
            if (broadcast) {
                // With broadcast set, the stop is announced as a StopAction on the default
                // EventBus.
                de.greenrobot.event.EventBus.getDefault().post(new PlaybackManager.StopAction());
            }

            // Let go of all resources...
            player.setPlayWhenReady(false);
            savePosition(false);
            releaseResources(true);

            // Service is being killed, so make sure we release our resources
            stopSelf();
        } else {
            Log.w(TAG, "Unable to stop");
        }
    }

    @Override
    protected boolean canSkip() {
        return true;
    }

    // PRIVATE

    void releaseResources(boolean releaseMediaPlayer) {
        // Leaves the foreground, abandons audio focus if requested and releases the locks.
        resumeOnFocus = false;
        // true both removes the notification and abandons focus; pause passes false so both
        // survive.
        stopForeground(releaseMediaPlayer);
        if (releaseMediaPlayer) {
            abandonAudioFocus();
        }
        if (this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * Each lock is acquired only when not already held, so repeated play or prepare calls hold it
     * once.
     */
    private void acquireLocks() {
        if (!this.wifiLock.isHeld()) {
            this.wifiLock.acquire();
        }
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    /**
     * Restores full volume and starts playback if the player is not already playing.
     */
    void startPlayer() {
        if (player != null) {
            // Full volume is restored in case a transient focus loss left it ducked.
            player.setVolume(1.0f);
            if (!isPlaying()) {
                player.setPlayWhenReady(true);
            }
        } else {
            Log.w(TAG, "Cannot play, media player is null");
        }
        postPlaybackAction();
    }

    void requestAudioFocus() {
        // Request audio focus for playback.
        audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
    }

    void abandonAudioFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void prepareCurrentTrack() {
        super.prepareCurrentTrack();
        Log.i(TAG, "load: " + queue.streamUrl);

        // Drops the previous track's locks first; acquireLocks at the end takes them again once
        // the new source is prepared.
        releaseResources(false);
        loadAlbumArt();
        try {
            requestAudioFocus();
            activateSession();

            // playWhenReady is set before prepare, so the new track starts as soon as the player
            // reaches STATE_READY.
            player.setPlayWhenReady(true);
            player.prepare(buildMediaSource(queue.streamUrl));

            postPlaybackAction();
            startForegroundNotification();
            acquireLocks();
        } catch (Exception e) {
            // Any failure is logged, reported to PlaybackLogger with -1, and not retried.
            Log.e("MusicService", "IOException playing next song: " + e.getMessage());
            e.printStackTrace();
            PlaybackLogger.logError(-1);
        }
    }

    private MediaSource buildMediaSource(String url) {
        Uri uri = Uri.parse(url);

        // Example: a URL ending in .m3u8 builds an HLS source, while one ending in .mp3 falls
        // through to a progressive source with the default extractors.
        if (url.endsWith("m3u8")) {
            Log.i(TAG, "Using HlsMediaSource");
            return new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        }

        Log.i(TAG, "Using ExtractorMediaSource");
        return new ProgressiveMediaSource.Factory(mediaDataSourceFactory, new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory())
                .createMediaSource(MediaItem.fromUri(uri));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any focus value not listed here is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                onFocusGain();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses fully, dropping the locks and clearing resumeOnFocus, so
                // a later gain does not resume.
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss pauses but remembers to resume on regain.
                pauseForFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                duckVolume();
                break;
        }
    }

    /**
     * Example: after a transient loss resumeOnFocus is true, so the gain clears it and restarts
     * playback if the player is still READY. After ducking the flag is false and the player still
     * plays, so volume returns to 1.0.
     */
    public void onFocusGain() {
        if (resumeOnFocus) {
            resumeOnFocus = false;
            if (isPlayerReady()) {
                player.setPlayWhenReady(true);
            }
        } else if (isPlaying()) {
            player.setVolume(1.0f);
        }
    }

    public void pauseForFocusLoss() {
        if (isPlaying()) {
            resumeOnFocus = true;
            player.setPlayWhenReady(false);
        }
    }

    private void duckVolume() {
        if (isPlaying()) {
            // Drops to one tenth of full volume; onFocusGain or startPlayer sets it back to 1.0.
            player.setVolume(0.1f);
        }
    }

    public boolean isPlayerReady() {
        // Only STATE_READY counts; buffering, idle and ended do not.
        return player != null && player.getPlaybackState() == SimpleExoPlayer.STATE_READY;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "onLoadingChanged() called with: isLoading = [" + isLoading + "]");
        postPlaybackAction();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "onPlayerStateChanged() called with: playWhenReady = [" + playWhenReady + "], playbackState = [" + playbackState + "]");
        // The end of a track with playWhenReady still set advances the queue through
        // playNext(true), but only when a current track exists.
        if (playWhenReady && playbackState == SimpleExoPlayer.STATE_ENDED) {
            if (hasCurrentTrack()) {
                playNext(true);
            }
        } else if (playWhenReady) {
            // Buffering/ready means song is playing, update all state
            updateMetadata();
            updateNotification();
            postPlaybackAction();
        }

        // The position is updated on every state change, whichever branch ran.
        updatePlaybackPosition();
    }

    /**
     * The remaining listener callbacks are left empty.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.d(TAG, "onPlayerError() called with: error = [" + error + "]");
        // Shows a short toast and logs the error type, or 0 for a null error. It then releases
        // focus, locks and foreground, but does not release the player itself.
        Toast.makeText(getApplicationContext(), "Playback failed. Check internet connection", Toast.LENGTH_SHORT).show();
        PlaybackLogger.logError(error != null ? error.type : 0);
        releaseResources(true);
        postPlaybackAction();
    }
}
