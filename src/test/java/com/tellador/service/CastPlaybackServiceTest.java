/*
 * Moves playback between the local ExoPlayer service and the cast service, using the Robolectric
 * cast classes and the stub server. castAfterSessionStart plays playlist 101 locally, starts a
 * cast session, hosts the cast service and calls PlaybackManager.switchToCast. It then waits until
 * the cast queue is on track 1. The tests go on to drive the remote client and the session
 * manager. QuietSession records loads without answering them, which shows that a finished track is
 * handled once. A failed session start, a missing session or a missing client each return playback
 * to the local player on the same track.
 */
package com.tellador.service;


import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.tellador.AppTestBase;
import com.tellador.PlaybackManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.tellador.service.PlaybackServiceTest.events;
import static com.tellador.service.PlaybackServiceTest.notification;
import static com.tellador.service.PlaybackServiceTest.play;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CastPlaybackServiceTest extends AppTestBase {

    /** Plays 101 locally; a session starts and the app switches as the main screen does. */
    private CastPlaybackService castAfterSessionStart(ExoPlaybackService exo, CastSession session) throws Exception {
        play(exo, 101);
        CastContext.getSharedInstance(app).getSessionManager().startSession(session);
        CastPlaybackService cast = hostService(CastPlaybackService.class);
        PlaybackManager.switchToCast();
        idleUntil(() -> cast.getQueue().trackId == 1);
        return cast;
    }

    private String track(int id) {
        // Builds the stub-server URL of a track's audio, which is what the cast client is asked to
        // load.
        return server.getBaseUrl() + "media/track" + id + ".mp3";
    }

    @Test
    public void castSessionPlaysOnReceiverThenBackLocally() throws Exception {
        // Checks the receiver application id set in the cast options.
        assertEquals("CC1AD845", CastContext.getSharedInstance(app).getCastOptions().getReceiverApplicationId());
        ExoPlaybackService exo = hostService(ExoPlaybackService.class);
        CastSession session = new CastSession();
        RemoteMediaClient client = session.getRemoteMediaClient();
        CastPlaybackService cast = castAfterSessionStart(exo, session);
        assertFalse(exo.isPlaying());
        // Switching to cast unbinds the local service, leaving exactly one unbound connection.
        assertEquals("the local service is unbound", 1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(track(1), client.getMediaInfo().getContentId());
        assertTrue(cast.isPlaying());
        // The media notification now shows the title of the track playing on the receiver.
        assertEquals("Sunrise Intro", notification().extras.getString("android.title"));

        client.pause();
        // Pausing the remote client turns the notification's second action into play.
        idleUntil(() -> "play".equals(notification().actions[1].title));

        // A track finished on the receiver loads the next one and reports completion of track 1 at
        // 100 percent ("1:100.0").
        client.finishTrack();
        idleUntil(() -> client.getMediaInfo().getContentId().equals(track(2)));
        assertTrue(events(server, "completion").contains("1:100.0"));

        CastContext.getSharedInstance(app).getSessionManager().endCurrentSession(true);
        // Ending the session returns playback to the local player, which resumes on track 2 where
        // casting left off.
        playUntil(() -> exo.isPlaying() && exo.getQueue().trackId == 2);
        assertTrue(PlaybackManager.isPlaying());
    }

    /** A receiver that takes loads without answering, so a finished status stays until then. */
    static class QuietSession extends CastSession {
        /**
         * Records, in order, the content id of every load the client was asked for.
         */
        final List<String> loads = new ArrayList<>();
        final RemoteMediaClient client = new RemoteMediaClient(this) {
            @Override
            public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
                loads.add(mediaInfo.getContentId());
            }
        };

        @Override
        public RemoteMediaClient getRemoteMediaClient() {
            return client;
        }
    }

    @Test
    public void finishedTrackActsOnceAndFailuresGoBackToLocalPlayer() throws Exception {
        ExoPlaybackService exo = hostService(ExoPlaybackService.class);
        QuietSession session = new QuietSession();
        castAfterSessionStart(exo, session);
        session.client.finishTrack();
        // A second finished signal, while the first load is still unanswered, must not load again.
        session.client.finishTrack();
        idleUntil(() -> session.loads.size() >= 2);
        // One more idle pass gives any late duplicate load the chance to appear.
        idleUntil(() -> true);
        // Exactly two loads: track 1 from the switch and track 2 from the single finish.
        assertEquals(List.of(track(1), track(2)), session.loads);

        // A failed session start falls back to local playback, still on track 2.
        CastContext.getSharedInstance(app).getSessionManager().failSessionStart(new CastSession(), 1);
        playUntil(() -> exo.isPlaying() && exo.getQueue().trackId == 2);

        // bound with no session, the cast service has no client and hands back at once
        hostService(CastPlaybackService.class);
        PlaybackManager.switchToCast();
        playUntil(() -> exo.isPlaying() && exo.getQueue().trackId == 2);

        // the same with a session whose client is not there yet
        CastContext.getSharedInstance(app).getSessionManager().startSession(new CastSession() {
            @Override
            public RemoteMediaClient getRemoteMediaClient() {
                return null;
            }
        });
        hostService(CastPlaybackService.class);
        PlaybackManager.switchToCast();
        playUntil(() -> exo.isPlaying() && exo.getQueue().trackId == 2);
    }
}
