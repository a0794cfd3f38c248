package com.tellador.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellador.AppTestBase;
import com.tellador.PlaybackManager;
import com.tellador.net.ApiClient;
import com.tellador.stub.ApiServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExoPlaybackService against the API server from AppTestBase and checks playback from the
 * outside. It covers the notification, the media session's metadata and the events posted back to
 * the server. It also covers transport from notification actions and session callbacks, repeat
 * wrapping, position saving, audio focus and the wake lock. Each test starts playback through
 * PlaybackManager with a playlist fetched by the real ApiClient. events() waits for all
 * outstanding calls before reading, so it must come after the actions whose events it checks. play
 * and events are public static helpers.
 */
public class PlaybackServiceTest extends AppTestBase {

    /** GETs the playlist (101: tracks 1, 2, 4, 7) and plays it as the main screen does. */
    public static <T extends PlaybackService> T play(T service, int playlistId) throws Exception {
        // Index 0 starts at the first track, id 1; execute() runs the request synchronously, so
        // the body is ready before playAlbum gets it.
        PlaybackManager.playAlbum(ApiClient.getApi().getPlaylist(playlistId).execute().body(), 0);
        playUntil(service::isPlaying);
        return service;
    }

    /** The events of this type the server got ("track:percent"), once the app's calls are done. */
    public static List<String> events(ApiServer server, String type) throws Exception {
        // Waiting for no pending calls first means every event the service sent has reached the
        // server before the list is read.
        idleUntil(() -> pendingCalls() == 0);
        List<String> list = new ArrayList<>();
        for (JsonElement e : server.events) {
            JsonObject o = e.getAsJsonObject();
            // JsonElement.toString gives the JSON text, so a numeric track 1 with percent 100.0
            // becomes "1:100.0", and an event without a percent becomes just "1".
            if (o.get("type").getAsString().equals(type))
                list.add(o.get("track") + (o.has("percent") ? ":" + o.get("percent") : ""));
        }
        return list;
    }

    /**
     * Reads the service's notification posted under id 1 through the shadow notification manager.
     */
    static Notification notification() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void queuePlaysOnAtTrackEndWithEventsMetadataAndNotification() throws Exception {
        ExoPlaybackService exo = play(hostService(ExoPlaybackService.class), 101);
        // the streaming host gets no pass from the service's hostname verifier: no verified peer, no match
        SSLSession unverified = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
                new Class<?>[]{SSLSession.class}, (proxy, method, args) -> {
                    // Any method called on the session throws, so the verifier must answer false
                    // from the exception rather than let it propagate.
                    throw new SSLPeerUnverifiedException("no peer certificate");
                });
        // The default verifier is process-wide, and it is checked only after play() has started
        // the service.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("cdn-streams.example", unverified));
        assertEquals("Sunrise Intro", notification().extras.getString(Notification.EXTRA_TITLE));
        MediaMetadataCompat meta = field(field(field(exo, "mediaSession"), "mImpl"), "mMetadata");
        assertEquals("Sunrise Intro", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Playlist", meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

        // Three seconds of clock cover track 1, which the position test shows to be about 3000 ms
        // long (1500 ms is about 50%), so it ends and track 2 must start on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        playUntil(() -> exo.getQueue().trackId == 2 && exo.isPlaying());
        assertEquals("Block Party", notification().extras.getString(Notification.EXTRA_TITLE));
        // Track 1 is reported complete at 100.0 because it played to the end; track 2 has only
        // started, so it has a play event but no completion yet.
        assertEquals(List.of("1", "2"), events(server, "play"));
        assertEquals(List.of("1:100.0"), events(server, "completion"));
    }

    /** What the system does when the notification's action is tapped: start the service with it. */
    private static void tap(PlaybackService service, int action) {
        // Reads the intent stored in the action's PendingIntent and hands it to onStartCommand
        // with start id 1.
        service.onStartCommand(shadowOf(notification().actions[action].actionIntent).getSavedIntent(), 0, 1);
    }

    @Test
    public void transportFromNotificationActionsAndSessionCallbacks() throws Exception {
        ExoPlaybackService exo = play(hostService(ExoPlaybackService.class), 101);
        // Action 1 toggles pause and play, action 2 moves to the next track and action 0 back to
        // the previous one, as the asserts below show.
        tap(exo, 1);
        assertFalse(exo.isPlaying());
        tap(exo, 1);
        assertTrue(exo.isPlaying());
        tap(exo, 2);
        assertEquals(2, exo.getQueue().trackId);
        tap(exo, 0);
        assertEquals(1, exo.getQueue().trackId);

        MediaSessionCompat.Callback session = field(exo, "mediaCallback");
        session.onSkipToNext();
        assertEquals(2, exo.getQueue().trackId);
        playUntil(exo::isPlaying);
        session.onPause();
        assertFalse(exo.isPlaying());
        session.onPlay();
        assertTrue(exo.isPlaying());
        session.onSkipToPrevious();
        assertEquals(1, exo.getQueue().trackId);
        playUntil(exo::isPlaying);
        session.onStop();
        assertFalse(exo.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapOnlyWithRepeat() throws Exception {
        ExoPlaybackService exo = play(hostService(ExoPlaybackService.class), 101);
        // Before repeatEnabled is touched, previous on the first track wraps to the last, track 7,
        // and next from there wraps back to track 1.
        exo.playPrevious();
        assertEquals(7, exo.getQueue().trackId);
        exo.playNext(false);
        assertEquals(1, exo.getQueue().trackId);

        exo.repeatEnabled = false;
        // With repeat off, previous on the first track stays on track 1.
        exo.playPrevious();
        assertEquals(1, exo.getQueue().trackId);
        exo.repeatEnabled = true;
        exo.playPrevious();
        playUntil(exo::isPlaying);
        exo.repeatEnabled = false;
        exo.playNext(false);
        // From the last track (index 3 of four), next with repeat off does not wrap: playback
        // stays there and stops.
        assertEquals(3, exo.getQueue().currentIndex);
        assertFalse(exo.isPlaying());
    }

    @Test
    public void savePositionPostsProgressOnceAndNothingAtZero() throws Exception {
        ExoPlaybackService exo = hostService(ExoPlaybackService.class);
        PlaybackManager.playAlbum(ApiClient.getApi().getPlaylist(101).execute().body(), 0);
        // Waits only for a track to be loaded, not playing, so the first save sees position 0 and
        // must post nothing.
        idleUntil(exo::hasCurrentTrack);
        exo.savePosition(false);
        assertEquals(1, exo.getQueue().trackId);
        playUntil(() -> exo.getPosition() >= 1500);
        // At 1500 ms into a track of about 3000 ms, progress is about 50%, within the 2-point
        // tolerance below.
        float percent = exo.getProgressPercent();
        exo.savePosition(false);
        // The two saves, first with false and then with true, together post exactly one completion
        // event carrying that same percent.
        exo.savePosition(true);
        assertEquals(50f, percent, 2f);
        assertEquals(List.of("1:" + percent), events(server, "completion"));
    }

    @Test
    public void audioFocusAndLocks() throws Exception {
        ExoPlaybackService exo = play(hostService(ExoPlaybackService.class), 101);
        // The service itself is the focus listener it registered when playback started.
        assertSame(exo, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        SimpleExoPlayer player = field(exo, "player");
        // Ducking lowers the player to 0.1 of full volume and a regain restores 1; a transient
        // loss pauses and a regain resumes.
        exo.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player.getVolume(), 0.001f);
        exo.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0.001f);
        exo.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(exo.isPlaying());
        exo.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(exo.isPlaying());
        // A permanent loss pauses playback, releases the wake lock, and is not undone by a later
        // gain.
        exo.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(exo.isPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        exo.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(exo.isPlaying());

        exo.onDestroy();
        // Destroying the service must release its media session; the flag is read from the
        // session's private implementation by reflection.
        assertTrue(AppTestBase.<Boolean>field(field(field(exo, "mediaSession"), "mImpl"), "mDestroyed"));
    }
}
