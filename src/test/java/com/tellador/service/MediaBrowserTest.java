/*
 * Binds a MediaBrowserCompat to ExoPlaybackService the way a car's media client would, then checks
 * the browse tree the service serves and drives playback through its session callback. Setup
 * clears maps held by two process-wide singletons, so each test starts with an empty library and
 * no remembered fetch times. It then wires the bind so connect() reaches the service's own binder.
 * The children helper turns the asynchronous subscribe into a plain list, and the tests read
 * results back through getQueue() and isPlaying().
 */
package com.tellador.service;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.tellador.AppTestBase;
import com.tellador.filter.MixtapeRepository;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MediaBrowserTest extends AppTestBase {
    private ExoPlaybackService exo;
    private MediaBrowserCompat browser;
    private MediaSessionCompat.Callback session;

    /** Empties the process-wide library and fetch times, then connects a browser as the car does. */
    @Before
    public void connect() throws Exception {
        ((Map<?, ?>) field(MixtapeRepository.INSTANCE, "lastFetchTimes")).clear();
        ((Map<?, ?>) field(MediaLibrary.INSTANCE, "scopes")).clear();
        // Reset along with the two maps above, since these singletons outlive a single test in the
        // same process.
        MediaLibrary.INSTANCE.setPlaylists(null);
        exo = hostService(ExoPlaybackService.class);
        // The tests call this callback directly instead of going through a MediaControllerCompat,
        // so transport commands reach the service without a controller in between.
        session = field(exo, "mediaCallback");
        ComponentName name = new ComponentName(app, ExoPlaybackService.class);
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        // Without this, Robolectric has no binder to return for the browse intent, so the
        // connection would not reach this service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, name, exo.onBind(browse));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting is asynchronous, so idleUntil keeps running queued work until the browser
        // reports it is connected.
        idleUntil(browser::isConnected);
    }

    private List<String> children(String parentId) {
        List<String> ids = new ArrayList<>();
        boolean[] loaded = {false};
        // Subscribing triggers the service's child load; the flag is a one-element array because
        // the anonymous callback may only capture effectively final locals.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parent, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem i : children) ids.add(i.getMediaId());
                loaded[0] = true;
            }
        });
        idleUntil(() -> loaded[0]);
        // Unsubscribing lets a later call for the same parent start a fresh subscription; the
        // returned ids keep the order the service sent them in.
        browser.unsubscribe(parentId);
        return ids;
    }

    @Test
    public void carBrowsesAndPlaysFromMediaIdAndSearch() throws Exception {
        logIn();
        // The service listens for this connection broadcast, and the library fills in the
        // background after it arrives.
        app.sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS")
                .putExtra("media_connection_status", "media_connected"));
        // The root reaches four entries only once that background load is done, so the assertions
        // below wait on this rather than on the broadcast itself.
        idleUntil(() -> MediaLibrary.INSTANCE.getRootItems().size() == 4);
        assertEquals("__ROOT__", browser.getRoot());
        // The root is compared as a set, so its order is free, while the scope and playlist lists
        // below must match in order.
        assertEquals(Set.of("scope/all", "scope/thisweek", "scope/today", "playlists"),
                new HashSet<>(children("__ROOT__")));
        assertEquals(List.of("mixtape/11", "mixtape/12"), children("scope/thisweek"));
        assertEquals(List.of("playlist/201"), children("playlists"));

        session.onPlayFromMediaId("mixtape/12", null);
        playUntil(() -> exo.getQueue().trackId == 4 && exo.isPlaying());
        session.onPlayFromMediaId("playlist/201", null);
        playUntil(() -> exo.getQueue().trackId == 2 && exo.isPlaying());
        session.onPlayFromSearch("Highway", null);
        // The session's private state is read by reflection straight after the search call, before
        // the search has finished, to show it is not reported as an error while still pending.
        PlaybackStateCompat state = field(field(field(exo, "mediaSession"), "mImpl"), "mPlaybackState");
        assertNotEquals("a search on its way has not failed", PlaybackStateCompat.STATE_ERROR, state.getState());
        playUntil(() -> exo.getQueue().trackId == 6 && exo.isPlaying());
        assertEquals("Night Drive", exo.getQueue().albumTitle);
    }

    @Test
    public void otherClientsGetEmptyRootAndEmptySearchPlaysFirstMixtape() throws Exception {
        // Only the car projection package gets the browsable root; any other caller, such as the
        // second package here, gets __EMPTY__, which has no children.
        assertEquals("__ROOT__", exo.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId());
        assertEquals("__EMPTY__", exo.onGetRoot("com.example.other", 0, null).getRootId());
        // Fetching one scope directly fills the root with a single entry, which the wait below
        // uses as its signal that the library is loaded.
        MixtapeRepository.INSTANCE.fetchScope(MixtapeRepository.Scope.ALL);
        idleUntil(() -> MediaLibrary.INSTANCE.getRootItems().size() == 1);
        assertTrue(children("__EMPTY__").isEmpty());
        // An empty query still starts playback: the test expects track 4, the same track that
        // mixtape/12 starts with in the other test.
        session.onPlayFromSearch("", null);
        playUntil(() -> exo.getQueue().trackId == 4 && exo.isPlaying());
    }
}
