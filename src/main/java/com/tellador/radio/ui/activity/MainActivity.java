/*
 * Runs the radio player screen: it loads radio and user playlists from the API, plays a chosen one
 * shuffled through PlaybackManager, and shows playback state in the title, cover, buttons and seek
 * bar. Loading is a chain. loadRadioPlaylists fills radioPlaylists, then loadUserPlaylists fills
 * userPlaylists, then refreshPlaylists fills the drawer and fetches the playlist whose id is
 * currentPlaylistId. The static playlist fields outlive an activity instance, so a recreated
 * screen reuses them. EventBus events are handled between onStart and onStop, while a Handler
 * ticks progress every 500 ms. Double-tapping the cover toggles the current track in the favorites
 * playlist and tells the server.
 */
package com.tellador.radio.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.tellador.PlaybackManager;
import com.tellador.Prefs;
import com.tellador.UserSession;
import com.tellador.model.AppIdentity;
import com.tellador.model.CountMap;
import com.tellador.model.Playlist;
import com.tellador.model.PlaylistList;
import com.tellador.model.Track;
import com.tellador.model.UserProfile;
import com.tellador.net.ApiCallback;
import com.tellador.net.ApiClient;
import com.tellador.radio.R;
import com.tellador.radio.ui.adapter.RadioPlaylistAdapter;
import com.tellador.radio.ui.adapter.UserPlaylistAdapter;
import com.tellador.radio.ui.view.SeekBar;
import com.tellador.service.PlaybackQueue;
import com.tellador.ui.ConsoleLog;
import com.tellador.ui.ImageLoader;
import com.tellador.ui.Utils2;
import com.tellador.ui.activity.LoginActivity;
import com.tellador.ui.activity.SignUpStep1Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements SessionManagerListener<CastSession>, RadioPlaylistAdapter.OnRadioPlaylistClickListener,
        UserPlaylistAdapter.OnUserPlaylistClickListener {

	/**
	 * Static, so the lists survive a recreated activity. onCreate reloads only when radioPlaylists
	 * is null or PlaybackManager is not ready.
	 */
	private static List<AppIdentity> radioPlaylists;
	private static List<Playlist> userPlaylists;
	private static Playlist favoritePlaylist;
	/**
	 * Starts at 0. updateMenuState replaces it with the id that radioAdapter.setPlaylists returns,
	 * and both playlist click handlers set it. loadCurrentPlaylist requests whatever id it holds.
	 */
	private static int currentPlaylistId;

	@BindView(R.id.toolbar) Toolbar toolbar;
	@BindView(R.id.nav_view) NavigationView navigationView;
	@BindView(R.id.drawer_layout) DrawerLayout drawer;
	@BindView(R.id.cover_image) ImageView cover;
	@BindView(R.id.cover_image_flip) ImageView coverFlip;
	@BindView(R.id.cover_text) TextView title;
	@BindView(R.id.loading_image) ImageView loading;
	@BindView(R.id.button_play) ImageView play;
	@BindView(R.id.track_position) TextView position;
	@BindView(R.id.track_duration) TextView duration;
	@BindView(R.id.message_box) View messageBox;
	@BindView(R.id.message_text) TextView messageText;
	@BindView(R.id.seek_bar) SeekBar seekBar;

	@BindView(R.id.menu_favorites) View menuFavorites;
	@BindView(R.id.menu_favorites_text) TextView menuFavoritesText;
	@BindView(R.id.menu_favorites_check) View menuFavoritesCheck;
	@BindView(R.id.menu_playlists) TextView menuPlaylists;
	@BindView(R.id.menu_register) TextView menuRegister;
	@BindView(R.id.menu_recycler_radio) RecyclerView menuRecyclerRadio;
	@BindView(R.id.menu_recycler_user) RecyclerView menuRecyclerUser;
	@BindView(R.id.menu_root_main) View menuRootMain;
	@BindView(R.id.menu_root_playlists) View menuRootPlaylists;


	private RadioPlaylistAdapter radioAdapter;
	private UserPlaylistAdapter userAdapter;

	private String coverUrl;
	private boolean coverLoaded;
	private Handler handler = new Handler();
	/**
	 * Reposts itself every 500 ms, so the single post in onStart keeps it running until onStop
	 * removes it.
	 */
	private Runnable progressTicker = new Runnable() {
		public void run() {
			updateProgress();
			handler.postDelayed(progressTicker, 500);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);

		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.removeDrawerListener(toggle);
		drawer.addDrawerListener(toggle);
		// syncState makes the toolbar icon match whether the drawer is open or closed.
		toggle.syncState();

		radioAdapter = new RadioPlaylistAdapter(this, this);
		userAdapter = new UserPlaylistAdapter(this, this);
		menuRecyclerRadio.setHasFixedSize(false);
		menuRecyclerRadio.setNestedScrollingEnabled(false);
		menuRecyclerRadio.setLayoutManager(new LinearLayoutManager(this));
		menuRecyclerRadio.setAdapter(radioAdapter);
		menuRecyclerUser.setLayoutManager(new LinearLayoutManager(this));
		menuRecyclerUser.setAdapter(userAdapter);

		// A stored token with no logged-in session is restored from the cached profile. If no
		// profile loads, logout finishes the screen and the return skips all playlist loading.
		if (Prefs.INSTANCE.hasAuthToken() && !UserSession.isLoggedIn()) {
			ConsoleLog.log("Reload user data from cache");
			UserProfile user = Utils2.loadUserData();
			if (user == null) {
				logout();
				return;
			} else {
				UserSession.saveUser(user);
			}
		}
		// Reuses the static lists only when they exist and playback is ready. Otherwise favorites
		// and the radio-then-user playlist chain are fetched again.
		if (radioPlaylists == null || !PlaybackManager.isReady()) {
			loadFavoritesPlaylist();
			loadRadioPlaylists();
		} else {
			updateMenuState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),  menu, R.id.media_route_menu_item);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration lasts from onStart to onStop, so the onEventMainThread handlers fire only
		// while the screen is started.
		de.greenrobot.event.EventBus.getDefault().register(this);
		UserSession.refreshUser(false);

		com.google.android.gms.cast.framework.CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(this, CastSession.class);
		handler.postDelayed(progressTicker, 500);
		// Refreshes now-playing at once instead of waiting for the next PlaybackAction event.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		com.google.android.gms.cast.framework.CastContext.getSharedInstance(this).getSessionManager().removeSessionManagerListener(this, CastSession.class);
		handler.removeCallbacks(progressTicker);
	}

	@Override
	public void onBackPressed() {
		// Back first returns from the playlists submenu to the main menu, then closes the drawer.
		// With neither open, it has no effect here.
		if (menuRootPlaylists.getVisibility() == View.VISIBLE) {
			showMainMenu();
		} else if (drawer.isDrawerOpen(navigationView)) {
			closeDrawer();
		}
	}

	private void loadRadioPlaylists() {
		ApiClient.getApi().getRadioPlaylists().enqueue(new ApiCallback<CountMap>() {
			@Override
			protected void onSuccess(CountMap result) {
				applyRadioPlaylists(result);
			}
		});
	}

	/**
	 * Builds one AppIdentity per CountMap key, passing the key's value and the key. List order
	 * follows the map's key iteration. User playlists load only after this, so radioPlaylists is
	 * set before updateMenuState can fill the adapters.
	 */
	private void applyRadioPlaylists(CountMap playlists) {
		radioPlaylists = new ArrayList<>();
		for (String name : playlists.keySet()) {
			radioPlaylists.add(new AppIdentity(playlists.get(name), name));
		}
		loadUserPlaylists();
	}

	/**
	 * A logged-out user gets an empty list without a request. refreshPlaylists still runs, so the
	 * radio list is shown and a playlist starts.
	 */
	private void loadUserPlaylists() {
		if (UserSession.isLoggedOut()) {
			userPlaylists = new ArrayList<>();
			refreshPlaylists();
		} else {
			ApiClient.getApi().getUserPlaylists(Prefs.INSTANCE.getAuthToken(), 0).enqueue(new ApiCallback<PlaylistList>() {
				@Override
				protected void onSuccess(PlaylistList result) {
					applyUserPlaylists(result);
				}
			});
		}
	}

	private void applyUserPlaylists(PlaylistList result) {
		// The list is stored as received. If it is null, updateMenuState treats it as not loaded
		// and leaves the adapters unfilled.
		userPlaylists = result.playlists;
		refreshPlaylists();
	}

	private void refreshPlaylists() {
		updateMenuState();
		loadCurrentPlaylist();
	}

	/**
	 * Favorites and Playlists show only when logged in, Register only when logged out. The
	 * adapters are filled only once both lists are non-null. radioAdapter's returned id replaces
	 * currentPlaylistId before userAdapter receives it.
	 */
	private void updateMenuState() {
		final boolean loggedOut = UserSession.isLoggedOut();
		menuFavorites.setVisibility(loggedOut ? View.GONE : View.VISIBLE);
		menuPlaylists.setVisibility(loggedOut ? View.GONE : View.VISIBLE);
		menuRegister.setVisibility(loggedOut ? View.VISIBLE : View.GONE);
		if (!loggedOut) {
			// Playlists is disabled when the user has none. The Favorites text is disabled when
			// favorites are empty or not loaded yet.
			menuPlaylists.setEnabled(userPlaylists != null && userPlaylists.size() > 0);
			menuFavoritesText.setEnabled(hasFavorites());
		}
		if (userPlaylists != null && radioPlaylists != null) {
			currentPlaylistId = radioAdapter.setPlaylists(radioPlaylists, currentPlaylistId);
			userAdapter.setPlaylists(userPlaylists, currentPlaylistId);
		}
	}

	private void loadCurrentPlaylist() {
		// The loading image stays until updateNowPlaying sees a loaded cover or an ApiError hides
		// it.
		loading.setVisibility(View.VISIBLE);
		ApiClient.getApi().getPlaylist(currentPlaylistId)
				.enqueue(new ApiCallback<Playlist>() {
					@Override
					protected void onSuccess(Playlist result) {
						playShuffled(result);
					}
				});
	}

	private void playShuffled(Playlist source) {
		// Shuffles the track list in place and starts at index 0, so each start has a random first
		// track. For favorites this reorders the shared favoritePlaylist.tracks itself.
		Collections.shuffle(source.tracks);
		PlaybackManager.playAlbum(source, 0);
	}

	/**
	 * Does nothing without a user. A null, non-numeric or 0 favoritesPlaylist value yields an
	 * empty local playlist, so double-taps can still add tracks. Otherwise the playlist is fetched
	 * and the menu refreshed when it arrives.
	 */
	private void loadFavoritesPlaylist() {
		if (UserSession.getUser() == null)
			return;
		int id = 0;
		try {
			id = Integer.parseInt(UserSession.getUser().favoritesPlaylist);
		} catch (NumberFormatException ignored) {
		}
		if (id == 0) {
			favoritePlaylist = new Playlist();
			favoritePlaylist.tracks = new ArrayList<>();
		} else {
			ApiClient.getApi().getPlaylist(id).enqueue(new ApiCallback<Playlist>() {
				@Override
				protected void onSuccess(Playlist result) {
					favoritePlaylist = result;
					updateMenuState();
				}
			});
		}
	}

	/**
	 * Null and empty favorites both count as none. This gates the Favorites menu text and
	 * playFavorites.
	 */
	private boolean hasFavorites() {
		return favoritePlaylist != null && favoritePlaylist.tracks != null &&
				favoritePlaylist.tracks.size() > 0;
	}

	@OnClick(R.id.button_play)
	public void clickPlay() {
		PlaybackManager.togglePlayback();
	}

	@OnClick(R.id.button_previous)
	public void clickPrevious() {
		PlaybackManager.previous();
	}

	@OnClick(R.id.button_next)
	public void clickNext() {
		PlaybackManager.next(false);
	}

	@Override
	public void onPlaylistClick(AppIdentity playlist) {
		closeDrawer();
		PlaybackManager.pause();
		userAdapter.selectPlaylist(null);
		menuFavoritesCheck.setVisibility(View.INVISIBLE);
		currentPlaylistId = playlist.id;
		loadCurrentPlaylist();
	}

	@Override
	public void onPlaylistClick(Playlist playlist) {
		closeDrawer();
		PlaybackManager.pause();
		radioAdapter.selectPlaylist(null);
		menuFavoritesCheck.setVisibility(View.INVISIBLE);
		currentPlaylistId = playlist.id;
		loadCurrentPlaylist();
	}

	/**
	 * Plays nothing when favorites are empty. Otherwise it clears both list selections, marks
	 * favorites and plays them shuffled, leaving currentPlaylistId unchanged.
	 */
	private void playFavorites() {
		if (hasFavorites()) {
			PlaybackManager.pause();
			radioAdapter.selectPlaylist(null);
			userAdapter.selectPlaylist(null);
			menuFavoritesCheck.setVisibility(View.VISIBLE);
			playShuffled(favoritePlaylist);
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(PlaybackManager.StopAction event) {
		if (loading != null)
			loading.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(PlaybackManager.PlaybackAction event) {
		updateNowPlaying();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(ApiCallback.ApiError event) {
		loading.setVisibility(View.GONE);
		if (event.code == 401) {
			logout();
		} else if (!isFinishing()) {
			Toast.makeText(this, "Unable to start playlist", Toast.LENGTH_SHORT).show();
		}
	}

	private void closeDrawer() {
		if (drawer.isDrawerOpen(navigationView)) {
			drawer.closeDrawer(navigationView);
		}
	}

	@OnClick(R.id.menu_logout)
	public void logout() {
		PlaybackManager.stop(true);
		UserSession.logout();
		finish();
		startActivity(new Intent(this, LoginActivity.class));
	}

	@OnClick(R.id.menu_register)
	public void register() {
		closeDrawer();
		startActivity(new Intent(this, SignUpStep1Activity.class));
	}

	@OnClick(R.id.menu_playlists)
	public void clickPlaylists() {
		showPlaylistsMenu();
	}

	@OnClick(R.id.menu_back)
	public void clickBack() {
		showMainMenu();
	}

	@OnClick(R.id.menu_favorites)
	public void clickFavorites() {
		closeDrawer();
		playFavorites();
	}

	/**
	 * Fades the main menu out while the playlists panel slides in from the drawer's right edge.
	 * The main menu's alpha goes back to 1 once it is hidden, so it is not left transparent.
	 */
	private void showPlaylistsMenu() {
		menuRootMain.setVisibility(View.VISIBLE);
		menuRootMain.animate()
				.alpha(0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						menuRootMain.setAlpha(1);
						menuRootMain.setVisibility(View.GONE);
					}
				})
				.start();

		menuRootPlaylists.setVisibility(View.VISIBLE);
		// Starting at the drawer width puts the panel just past the right edge before it slides to
		// x 0.
		menuRootPlaylists.setX(drawer.getWidth());
		menuRootPlaylists.animate()
				.x(0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						menuRootPlaylists.setX(0);
						menuRootPlaylists.setVisibility(View.VISIBLE);
					}
				})
				.start();
	}

	/**
	 * Reverses showPlaylistsMenu. The panel slides out to the right and is hidden with x reset to
	 * 0, while the main menu fades from 0 to 1.
	 */
	private void showMainMenu() {
		menuRootPlaylists.setX(0);
		menuRootPlaylists.animate()
				.x(drawer.getWidth())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						menuRootPlaylists.setX(0);
						menuRootPlaylists.setVisibility(View.GONE);
					}
				})
				.start();

		menuRootMain.setVisibility(View.VISIBLE);
		menuRootMain.setAlpha(0);
		menuRootMain.animate()
				.alpha(1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						menuRootMain.setVisibility(View.VISIBLE);
						menuRootMain.setAlpha(1);
					}
				})
				.start();
	}

	@Override
	public void onSessionStarted(CastSession session, String sessionId) {
		PlaybackManager.switchToCast();
	}

	@Override
	public void onSessionStarting(CastSession session) {
	}

	@Override
	public void onSessionStartFailed(CastSession session, int error) {
	}

	@Override
	public void onSessionResumed(CastSession session, boolean wasSuspended) {
	}

	@Override
	public void onSessionEnding(CastSession session) {
	}

	@Override
	public void onSessionEnded(CastSession session, int error) {
	}

	@Override
	public void onSessionResuming(CastSession session, String sessionId) {
	}

	@Override
	public void onSessionResumeFailed(CastSession session, int error) {
	}

	@Override
	public void onSessionSuspended(CastSession session, int error) {
	}


	private void updateNowPlaying() {
		PlaybackQueue queue = PlaybackManager.getCurrentRequest();
		// Title and cover change only when their values differ. The cover URL comes from the queue
		// and is compared ignoring case. A new URL clears coverLoaded until a non-null bitmap
		// arrives, and that image is copied to coverFlip.
		if (!title.getText().equals(queue.getDisplayTitle()))
			title.setText(queue.getDisplayTitle());
		if (Utils2.compareIgnoreCase(coverUrl, queue.imageUrl) != 0) {
			coverLoaded = false;
			coverUrl = queue.imageUrl;
			if (coverUrl != null) {
				ImageLoader.loadInto(coverUrl, cover, new ImageLoader.ImageCallback() {
					@Override
					public void onLoaded(Bitmap bitmap) {
						if (bitmap != null) {
							coverLoaded = true;
							coverFlip.setImageDrawable(cover.getDrawable());
							loading.setVisibility(View.GONE);
						}
					}
				});
			}
		} else if (coverLoaded) {
			loading.setVisibility(View.GONE);
		}
		// The button, position and duration are refreshed on every call. The play button shows the
		// pause image while playing.
		play.setImageResource(PlaybackManager.isPlaying() ? R.drawable.button_pause : R.drawable.button_play);
		position.setText(Utils2.formatDuration(PlaybackManager.getPosition() / 1000f));
		duration.setText(Utils2.formatDuration(queue.durationSeconds));
	}

	public void updateProgress() {
		// Position is in milliseconds, so 61500 becomes 61.5 s. The progress cast truncates, so 42.9
		// sets 42.
		position.setText(Utils2.formatDuration(PlaybackManager.getPosition() / 1000f));
		seekBar.setPercentage((int) PlaybackManager.getProgressPercent());
	}


	/**
	 * Shared by both cover views, so a tap on cover followed by one on coverFlip within 500 ms
	 * also counts.
	 */
	private long lastClickTime = 0;
	// two taps within 500 ms count as a double tap
	@OnClick({R.id.cover_image, R.id.cover_image_flip})
	public void clickCover() {
		long clickTime = System.currentTimeMillis();
		// lastClickTime moves forward on each tap, so a third quick tap toggles again. Taps at 0,
		// 300 and 600 ms toggle twice.
		if (clickTime - lastClickTime < 500)
			toggleFavoriteOnDoubleTap();
		lastClickTime = clickTime;
	}

	private void toggleFavoriteOnDoubleTap() {
		// Without a token, only a hint toast appears and nothing changes.
		if (!Prefs.INSTANCE.hasAuthToken()) {
			Toast.makeText(this, R.string.login_to_favorite, Toast.LENGTH_SHORT).show();
		} else {
			// Taps before favorites or a track have loaded are ignored.
			if (favoritePlaylist == null || favoritePlaylist.tracks == null || !PlaybackManager.isReady())
				return;
			toggleFavorite(PlaybackManager.getCurrentRequest().trackId);
		}
	}

	private void toggleFavorite(int trackId) {
		if (favoritePlaylist == null)
			return;
		// Tracks are matched by id. The local list changes first and the server reply is ignored.
		// An emptied list calls stop(true); otherwise favorites restart, reshuffled. If
		// nothing matches, the current track is added.
		for (int i = 0; i < favoritePlaylist.tracks.size(); i++) {
			Track track = favoritePlaylist.tracks.get(i);
			if (track.id == trackId) {
				// Removing by index inside the loop is harmless because the method returns right
				// after.
				favoritePlaylist.tracks.remove(i);
				showMessage(R.string.remove_favorite);
				ApiClient.getApi().unfavorite(Prefs.INSTANCE.getAuthToken(), track.id)
						.enqueue(new ApiCallback<Void>() {
							@Override
							protected void onSuccess(Void result) {
							}
						});
				if (favoritePlaylist.tracks.size() == 0)
					PlaybackManager.stop(true);
				else
					playFavorites();
				return;
			}
		}
		addFavorite();
	}

	/**
	 * toggleFavorite reaches this only when no id matched, so the track is not added twice.
	 * updateMenuState re-enables the Favorites text now that the list is non-empty.
	 */
	private void addFavorite() {
		Track track = PlaybackManager.getCurrentRequest().getCurrentTrack();
		favoritePlaylist.tracks.add(track);
		updateMenuState();
		ApiClient.getApi().favorite(Prefs.INSTANCE.getAuthToken(), track.id)
				.enqueue(new ApiCallback<Void>() {
					@Override
					protected void onSuccess(Void result) {
					}
				});
		showMessage(R.string.added_to_favorites);
	}


	/**
	 * Shows the message at 0.9 alpha for 1000 ms, then hideMessage fades it out over another 1000
	 * ms. Each call posts its own hide.
	 */
	private void showMessage(int resId) {
		messageBox.setVisibility(View.VISIBLE);
		messageText.setText(resId);
		messageBox.setAlpha(0.9f);
		messageBox.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideMessage();
			}
		}, 1000);
	}

	/**
	 * Does nothing once finishing. The end listener restores 0.9 alpha before hiding, so the next
	 * showMessage starts fully shown.
	 */
	private void hideMessage() {
		if (isFinishing()) {
			return;
		}
		messageBox.setAlpha(0.9f);
		messageBox.animate()
				.alpha(0.0f)
				.setDuration(1000)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (!isFinishing()) {
							messageBox.setAlpha(0.9f);
							messageBox.setVisibility(View.GONE);
						}
					}
				})
				.start();
	}
}
