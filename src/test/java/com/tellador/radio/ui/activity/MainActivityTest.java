/*
 * Runs the main screen under Robolectric against the stub server and the local ExoPlayer service.
 * The tests cover loading the lists, playback, the transport buttons, the drawer, double-tap
 * favourites, guest mode, an expired token and a network failure. start() hosts the playback
 * service before building the activity, and tearDown shuts them down in reverse order. Most tests
 * log in first, wait on PlaybackManager state with idleUntil or playUntil, and drive views by id.
 * They then check both the screen and the requests the stub server recorded. Where the screen
 * changes after a delay, idleFor advances the main looper's clock by hand.
 */
package com.tellador.radio.ui.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.tellador.AppTestBase;
import com.tellador.PlaybackManager;
import com.tellador.Prefs;
import com.tellador.PrefKeys;
import com.tellador.UserSession;
import com.tellador.model.Track;
import com.tellador.model.UserProfile;
import com.tellador.net.ApiClient;
import com.tellador.radio.R;
import com.tellador.service.ExoPlaybackService;
import com.tellador.service.PlaybackQueue;
import com.tellador.stub.ApiServer;
import com.tellador.ui.Utils2;
import com.tellador.ui.activity.LoginActivity;
import com.tellador.ui.activity.SignUpStep1Activity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    private ExoPlaybackService exo;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // The activity is paused, stopped and destroyed before the service, the reverse of
        // start().
        if (controller != null) controller.pause().stop().destroy();
        if (exo != null) exo.onDestroy();
    }

    private void start() {
        exo = hostService(ExoPlaybackService.class);
        // setup() takes the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by the given time, running anything scheduled within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Runs any main-looper work posted by the click before the caller makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickItem(int recycler, int position) {
        RecyclerView list = view(recycler);
        // Clicks the inner item view of the holder at that position; the list must already be laid
        // out, or findViewHolderForAdapterPosition returns null.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_playlist_item).performClick();
    }

    /**
     * Collects the ids into a set, so comparing with Set.of ignores queue order and duplicates.
     */
    private static Set<Integer> queueIds() {
        Set<Integer> ids = new TreeSet<>();
        for (Track t : PlaybackManager.getCurrentRequest().tracks) ids.add(t.id);
        return ids;
    }

    private boolean requested(String method, String path) {
        for (ApiServer.Request r : server.requests) if (r.method.equals(method) && r.path.equals(path)) return true;
        return false;
    }

    private int icon(int id) {
        // Returns the resource id the view's drawable was created from, which tells the play and
        // pause icons apart.
        return shadowOf(this.<ImageView>view(id).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenLoadsListsAndPlaysTheCurrentPlaylist() throws Exception {
        logIn();
        start();
        playUntil(PlaybackManager::isPlaying);
        assertEquals(R.drawable.button_pause, icon(R.id.button_play));
        // Each of these GET paths must have been requested while the screen started.
        for (String path : new String[]{"radio/playlists", "playlist/list", "playlist/301", "playlist/101"}) {
            assertTrue(path, requested("GET", path));
        }
        // A logged-in user sees no register entry and has the playlists and favourites entries
        // enabled.
        assertEquals(View.GONE, view(R.id.menu_register).getVisibility());
        assertTrue(view(R.id.menu_playlists).isEnabled());
        assertTrue(view(R.id.menu_favorites_text).isEnabled());
        assertEquals(3, this.<RecyclerView>view(R.id.menu_recycler_radio).getAdapter().getItemCount());
        assertEquals(1, this.<RecyclerView>view(R.id.menu_recycler_user).getAdapter().getItemCount());

        PlaybackQueue queue = PlaybackManager.getCurrentRequest();
        assertEquals(Set.of(1, 2, 4, 7), queueIds());
        Track track = queue.getCurrentTrack();
        assertEquals(track.artist + " - " + track.title, text(R.id.cover_text));
        // The track's three-second duration is shown as minutes:seconds.
        assertEquals("0:03", text(R.id.track_duration));
        // The cover loads asynchronously; the loading image is hidden once it arrives, and the
        // cover is fetched from media/cover<mixtapeId>.png.
        idleUntil(() -> view(R.id.loading_image).getVisibility() == View.GONE);
        assertNotNull(this.<ImageView>view(R.id.cover_image_flip).getDrawable());
        assertTrue(requested("GET", "media/cover" + track.mixtapeId + ".png"));

        // The ticker: play past one second, hold the position still, and let the ticker run.
        playUntil(() -> PlaybackManager.getPosition() >= 1200);
        // Pausing holds the position still, so the ticker settles on a fixed value.
        exo.pause();
        long[] last = {-1};
        // Idles until two readings in a row are equal: the left side reads the old value before
        // the assignment stores the new reading.
        idleUntil(() -> last[0] == (last[0] = PlaybackManager.getPosition()));
        // Extra looper time lets the ticker refresh the labels from the paused position.
        idleFor(500);
        // A position of 1200 ms or more is shown as 0:01.
        assertEquals("0:01", text(R.id.track_position));
        com.tellador.radio.ui.view.SeekBar seekBar = view(R.id.seek_bar);
        // The seek bar's percentage field is private, so it is read by reflection.
        Field percentage = seekBar.getClass().getDeclaredField("percentage");
        percentage.setAccessible(true);
        assertEquals((int) PlaybackManager.getProgressPercent(), percentage.getInt(seekBar));
        // At least 1.2 s of a 3 s track is 40 percent or more.
        assertTrue(percentage.getInt(seekBar) >= 40);

        // Once stopped, the screen no longer listens for cast sessions.
        controller.pause().stop();
        // field() reads the session manager's private listener list; the stopped activity must no
        // longer appear in it.
        assertFalse(this.<List<?>>field(CastContext.getSharedInstance(app).getSessionManager(), "listeners").contains(activity));
        // The activity is resumed again so that tearDown can pause, stop and destroy it normally.
        controller.start().resume();
    }

    @Test
    public void transportButtons() {
        logIn();
        start();
        playUntil(PlaybackManager::isPlaying);
        click(R.id.button_play);
        assertFalse(PlaybackManager.isPlaying());
        assertEquals(R.drawable.button_play, icon(R.id.button_play));
        click(R.id.button_play);
        assertTrue(PlaybackManager.isPlaying());
        assertEquals(R.drawable.button_pause, icon(R.id.button_play));

        PlaybackQueue queue = PlaybackManager.getCurrentRequest();
        click(R.id.button_next);
        // Next moves the queue to index 1, and trackId follows the track at that index.
        assertEquals(1, queue.currentIndex);
        assertEquals(queue.tracks.get(1).id, queue.trackId);
        assertEquals(queue.getDisplayTitle(), text(R.id.cover_text));
        // The position label shows where the player is after the skip (0:00), not the new index,
        // which would show as 0:01.
        assertEquals("the player's position, not the track's index", "0:00", text(R.id.track_position));
        click(R.id.button_previous);
        assertEquals(0, queue.currentIndex);
        assertEquals(queue.tracks.get(0).id, queue.trackId);
    }

    @Test
    public void drawerPicksPlaylistsFavouritesAndLogsOut() {
        logIn();
        start();
        idleUntil(PlaybackManager::isReady);
        // Clicking the second radio entry switches the queue to that playlist's tracks.
        clickItem(R.id.menu_recycler_radio, 1);
        idleUntil(() -> queueIds().equals(Set.of(3, 5, 6)));

        View main = view(R.id.menu_root_main), playlists = view(R.id.menu_root_playlists);
        click(R.id.menu_playlists);
        // One second of looper time lets the switch to the playlists panel finish before
        // visibility is read.
        idleFor(1000);
        assertEquals(View.GONE, main.getVisibility());
        assertEquals(View.VISIBLE, playlists.getVisibility());
        click(R.id.menu_back);
        idleFor(1000);
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals(View.GONE, playlists.getVisibility());
        click(R.id.menu_playlists);
        idleFor(1000);
        // The back key also closes the playlists panel.
        activity.onBackPressed();
        idleFor(1000);
        assertEquals(View.GONE, playlists.getVisibility());

        click(R.id.menu_playlists);
        idleFor(1000);
        // The first user playlist is fetched as playlist/201 and replaces the queue.
        clickItem(R.id.menu_recycler_user, 0);
        idleUntil(() -> queueIds().equals(Set.of(2, 5)));
        assertTrue(requested("GET", "playlist/201"));

        click(R.id.menu_favorites);
        // The favourites queue is in place as soon as the click's looper work has run, and its
        // check mark shows.
        assertEquals(Set.of(4), queueIds());
        assertEquals(View.VISIBLE, view(R.id.menu_favorites_check).getVisibility());

        playUntil(PlaybackManager::isPlaying);
        // Logout stops playback, clears the token and session, finishes the screen and opens the
        // login screen.
        click(R.id.menu_logout);
        assertFalse(PlaybackManager.isPlaying());
        assertFalse(Prefs.INSTANCE.hasAuthToken());
        assertTrue(UserSession.isLoggedOut());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doubleTapOnCoverTogglesFavourite() throws Exception {
        // Sets the static currentPlaylistId before the activity is built, so the screen starts on
        // playlist 102.
        setStatic(MainActivity.class, "currentPlaylistId", 102);
        logIn();
        start();
        // Waits until favourites are enabled as well as playback being ready.
        idleUntil(() -> PlaybackManager.isReady() && view(R.id.menu_favorites_text).isEnabled());
        int trackId = PlaybackManager.getCurrentRequest().trackId;
        // Three quick taps: the second adds the track, the third removes it again.
        click(R.id.cover_image);
        click(R.id.cover_image);
        // The second quick tap counts as a double tap and shows the message box.
        assertEquals(View.VISIBLE, view(R.id.message_box).getVisibility());
        assertEquals("Added to favorites", text(R.id.message_text));
        // The third tap lands on cover_image_flip and undoes the favourite.
        click(R.id.cover_image_flip);
        assertEquals("Removed from favorites", text(R.id.message_text));
        // Both calls are sent asynchronously; once the unfavourite is recorded, the test reads
        // both requests.
        idleUntil(() -> requested("POST", "radio/unfavorite"));
        ApiServer.Request add = null, remove = null;
        for (ApiServer.Request r : server.requests) {
            if (r.path.equals("radio/favorite")) add = r;
            if (r.path.equals("radio/unfavorite")) remove = r;
        }
        assertNotNull(add);
        // Both calls carry the current track id, and the add also carries the saved auth token.
        assertEquals(String.valueOf(trackId), add.params.get("track"));
        assertEquals(Prefs.INSTANCE.getAuthToken(), add.params.get("auth"));
        assertEquals(String.valueOf(trackId), remove.params.get("track"));
        // Favourites still hold track 4, so they play now.
        assertEquals(Set.of(4), queueIds());
        // Within 2.5 seconds of looper time, the message box hides itself.
        idleFor(2500);
        assertEquals(View.GONE, view(R.id.message_box).getVisibility());

        // With no track loaded yet (no service bound), a double tap is ignored.
        setStatic(PlaybackManager.class, "service", null);
        click(R.id.cover_image);
        click(R.id.cover_image);
        assertEquals(View.GONE, view(R.id.message_box).getVisibility());
    }

    @Test
    public void guestMenuRegistersAndCannotFavourite() {
        start();
        idleUntil(PlaybackManager::isReady);
        // Guests see neither the favourites entry nor the playlists entry.
        assertEquals(View.GONE, view(R.id.menu_favorites).getVisibility());
        assertEquals(View.GONE, view(R.id.menu_playlists).getVisibility());
        click(R.id.cover_image);
        click(R.id.cover_image);
        // A guest's double tap shows only a toast and sends no favourite request.
        assertEquals("Log in to save favorites", ShadowToast.getTextOfLatestToast());
        assertFalse(requested("POST", "radio/favorite"));
        // The register entry opens the first sign-up step.
        click(R.id.menu_register);
        assertEquals(SignUpStep1Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenLogsOut() {
        // A token the server does not know and a cached user: the session is rebuilt, then the
        // first authorised call answers 401.
        UserProfile user = new UserProfile();
        user.favoritesPlaylist = "301";
        // The stub server does not know the stored token "expired".
        Prefs.INSTANCE.setAuthToken("expired");
        Utils2.saveUserData(user);
        start();
        // The screen finishes itself once the 401 response comes back.
        idleUntil(() -> activity.isFinishing());
        boolean rebuilt = false;
        // Finding playlist/list requested with the stale token shows that the session was rebuilt
        // from the cached user and token.
        for (ApiServer.Request r : server.requests) rebuilt |= r.path.equals("playlist/list") && "expired".equals(r.params.get("auth"));
        assertTrue(rebuilt);
        assertFalse(Prefs.INSTANCE.hasAuthToken());
        // Both the token and the cached user are cleared.
        assertEquals(null, Utils2.loadUserData());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedCallShowsToast() throws Exception {
        // Binding to port 0 takes a free port; closing the socket at the end of the block leaves
        // nothing listening there, so calls to that base URL cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            PrefKeys.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        // ApiClient is initialised again so that it reads the changed base URL.
        ApiClient.init(app);
        start();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to start playlist", ShadowToast.getTextOfLatestToast());
        // After the failure, the loading image is hidden and the screen stays open.
        assertEquals(View.GONE, view(R.id.loading_image).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
