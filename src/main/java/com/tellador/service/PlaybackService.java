/*
 * Base media browser service whose subclasses supply the actual player through the abstract play,
 * pause, position and mode methods. It owns the PlaybackQueue, the media session and the media
 * notification. Commands reach the same queue methods from three sources: start intents (including
 * notification buttons), media session callbacks and bound callers. Before each move through the
 * queue it reports the outgoing track's progress to EventTracker, then loads the new track's
 * fields and posts a play event. It also serves a browse tree from MediaLibrary to allowed clients
 * and refreshes MixtapeRepository after browse requests and Android Auto connections.
 */
package com.tellador.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.tellador.PlaybackManager;
import com.tellador.filter.MixtapeRepository;
import com.tellador.model.Mixtape;
import com.tellador.model.Playlist;
import com.tellador.model.SearchResults;
import com.tellador.model.Track;
import com.tellador.net.ApiCallback;
import com.tellador.net.ApiClient;
import com.tellador.receiver.MusicIntentReceiver;
import com.tellador.radio.R;
import com.tellador.ui.AutoHelper;
import com.tellador.ui.EventTracker;
import com.tellador.ui.ImageLoader;
import com.tellador.ui.NotificationChannels;
import com.tellador.ui.PlaybackLogger;
import com.tellador.ui.Utils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public abstract class PlaybackService extends MediaBrowserServiceCompat {

	private static final String TAG = PlaybackService.class.getName();
	private EventBus eventBus = EventBus.getDefault();
	/**
	 * Returned to binders that are not media browsers, so in-process callers get the service
	 * instance through getService.
	 */
	private IBinder binder = new LocalBinder();
	private NotificationManager notificationManager;

	private Bundle sessionExtras = new Bundle();
	private MediaSessionCompat mediaSession;
    private Bitmap defaultAlbumArt;
	/**
	 * Set by albumArtCallback; while it is null, the notification and metadata use
	 * defaultAlbumArt.
	 */
	private Bitmap albumArt;

	private BroadcastReceiver carConnectionReceiver;

	public class LocalBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "debug: Creating service");
		// HttpsURLConnection's default verifier is static, so this wrapper applies to the whole
		// process, not just this service.
		setupHostnameVerifier();

		notificationManager = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);

		defaultAlbumArt = BitmapFactory.decodeResource(getResources(),
                R.drawable.default_album_art);
		
		// The session has to exist before its token is handed to setSessionToken, which browser
		// clients need in order to connect.
		initMediaSession();
		setSessionToken(mediaSession.getSessionToken());
		
		registerCarReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerCarReceiver in onCreate; the session is released last.
		unregisterCarReceiver();
		mediaSession.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// If the intent is MediaBrowserService, pass the binder returned by super.
		if (SERVICE_INTERFACE.equals(intent.getAction())) {
			return super.onBind(intent);
		}
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without an action are ignored, and so are unknown actions; START_NOT_STICKY
		// means the system does not recreate the service after killing it.
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}
		String action = intent.getAction();
		Log.i(TAG, "ACTION: " + action);

		// These action strings match the ones buildActionIntent puts on the notification buttons.
		if (action.equals("com.tellador.action.TOGGLE_PLAYBACK")) {
			togglePlayback();

		} else if (action.equals("com.tellador.action.PLAY")) {
			play();

		} else if (action.equals("com.tellador.action.PAUSE")) {
			pause();

		} else if (action.equals("com.tellador.action.SKIP")) {
			skipNext();

		} else if (action.equals("com.tellador.action.STOP")) {
			stopPlayback(true);

		} else if (action.equals("com.tellador.action.REWIND")) {
			skipPrevious();

		}
		
		return START_NOT_STICKY;
	}

	/*** QUEUE MANAGEMENT ***/

	protected PlaybackQueue queue = new PlaybackQueue();
	protected boolean shuffleEnabled = false;
	/**
	 * With repeat on, playNext wraps from the last track to the first and playPrevious wraps from
	 * the first to the last.
	 */
	protected boolean repeatEnabled = true;

	/**
	 * Replaces the play queue list with the new tracks, setting the
	 * currently selected track index based on the currentIndex.
	 */
	public boolean loadQueue(PlaybackQueue newQueue) {
		// The index check short-circuits before get, and an unplayable start track leaves the old
		// queue in place and returns false.
		if (newQueue.currentIndex < newQueue.tracks.size()
				&& canPlay(newQueue.tracks.get(newQueue.currentIndex))) {
            // Save the position of the previous track
			savePosition(false);

			queue = newQueue;
			
			// The checked track stays at currentIndex, so it is the one prepared.
			if (shuffleEnabled) {
				// For [A,B,C,D] with currentIndex 2, C is removed, [A,B,D] may shuffle to [D,A,B],
				// and C goes back in at 2 to give [D,A,C,B]; the list is changed in place, so it
				// must be mutable.
				Track current = newQueue.tracks.remove(newQueue.currentIndex);
				Collections.shuffle(newQueue.tracks);
				newQueue.tracks.add(newQueue.currentIndex, current);
			}

			prepareCurrentTrack();
			return true;
		}
		return false;
	}

	public abstract void play();

	public abstract void pause();

	public abstract void stopPlayback(boolean broadcast);

	public abstract boolean isPlaying();

	public abstract boolean isOfflineMode();

	public abstract boolean isStreamingEnabled();
	
	/**
	 * getProgressPercent divides this by the duration in milliseconds.
	 */
	public abstract long getPosition();

	/**
	 * Gates only the intent-driven skips; session callbacks call playNext and playPrevious
	 * directly.
	 */
	protected abstract boolean canSkip();
	
	protected void skipNext() {
		if (canSkip()) {
			playNext(false);
		}
	}
	
	protected void skipPrevious() {
		if (canSkip()) {
			playPrevious();
		}
	}

	/**
	 * On the last track this wraps to index 0 when repeat is on and stops otherwise.
	 * finished=true records the outgoing track as 100% played.
	 */
	public void playNext(boolean finished) {
		if (!hasCurrentTrack()) {
			return;
		}
		// Must come before the index changes so that progress is recorded for the outgoing track.
		savePosition(finished);

		// With 5 tracks at index 4, repeat moves to index 0; otherwise playback stops and the
		// index stays at 4.
		if (queue.currentIndex == queue.tracks.size() - 1) {
            if (!repeatEnabled) {
                stopPlayback(true);
                return;
            } else {
                queue.currentIndex = 0;
            }
		} else {
			queue.currentIndex += 1;
		}
		prepareCurrentTrack();
	}

	public void playPrevious() {
		if (!hasCurrentTrack()) {
			return;
		}
		savePosition(false);

		// At index 0 with repeat off, the index stays at 0 and the same track is prepared again.
		if (queue.currentIndex == 0) {
			if (repeatEnabled) {
				queue.currentIndex = queue.tracks.size() - 1;
			}
		} else {
			queue.currentIndex -= 1;
		}
		prepareCurrentTrack();
	}

	public void savePosition(boolean finished) {
		// storePosition zeroes trackId after posting, so a track is reported at most once until
		// prepareCurrentTrack reloads a track.
		if (queue.trackId != 0) {
			storePosition(finished ? 100f : getProgressPercent());
		}
	}

	private void storePosition(float progressPercent) {
		// A progress of 0 posts nothing and leaves trackId set, so hasCurrentTrack stays true.
		if (progressPercent > 0) {
			PlaybackLogger.logOk();
			EventTracker.postTrackCompletion(queue.trackId, progressPercent);
			queue.trackId = 0;
		}
	}

	private boolean canPlay(Track track) {
		// A track is playable if it has a URL for the current streaming setting, or if offline
		// mode is on and its data file is present.
		boolean canPlay = track.getPlaybackUrl(isStreamingEnabled()) != null
				|| (isOfflineMode() && Utils2.dataFileExists(track.id));

		if (!canPlay) {
			Log.w(TAG, "Cannot play this track - no URL");
		}

		return canPlay;
	}

	protected void startForegroundNotification() {
		// Uses the same id 1 as updateNotification, so updates replace the foreground notification
		// instead of adding another one.
		startForeground(1, buildNotification());
	}

	void updateNotification() {
		notificationManager.notify(1, buildNotification());
	}

	/**
	 * Initialize Media session
	 */
	private void initMediaSession() {
		// Creates the session only once; activateSession calls this again in case the session is
		// still missing.
		if (mediaSession == null) {
			ComponentName mediaButtonReceiverComponentName = new ComponentName(this, MusicIntentReceiver.class);
			mediaSession = new MediaSessionCompat(this, "LMT", mediaButtonReceiverComponentName, null);
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			mediaSession.setCallback(mediaCallback);
			sessionExtras = new Bundle();
			// Browse extras are applied to a new Bundle and attached to the session.
			AutoHelper.applyBrowseExtras(sessionExtras, true, true, true);
			mediaSession.setExtras(sessionExtras);
		}
	}
	
	/**
	 * Activate media session
	 */
	protected void activateSession() {
		initMediaSession();
		mediaSession.setActive(true);
		// Publishes state and then metadata, so controllers see current values as soon as the
		// session becomes active.
		updatePlaybackPosition();
		updateMetadata();
	}
	
	private MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {
		
		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			super.onPlayFromMediaId(mediaId, extras);
			// Mixtape ids play the whole mixtape; any other id is looked up as a playlist and
			// played from index 0, and ids that match nothing do nothing.
			if (MediaLibrary.INSTANCE.isMixtapeId(mediaId)) {
				Mixtape mixtape = MediaLibrary.INSTANCE.findMixtape(mediaId);
				if (mixtape != null) {
					PlaybackManager.play(mixtape);
				}
			} else {
				Playlist playlist = MediaLibrary.INSTANCE.findPlaylist(mediaId);
				if (playlist != null) {
					PlaybackManager.playAlbum(playlist, 0);
				}
			}
		}

		@Override
		public void onPlayFromSearch(String query, Bundle extras) {
			// An empty query, or the exact literal checked here, plays the first library mixtape
			// instead of searching.
			if (TextUtils.isEmpty(query) || query.equals("StreamTunes")) {
				playFallbackTrack();
			} else {
				searchAndPlay(query);
			}
		}

		@Override
		public void onPlay() {
			super.onPlay();
			play();
		}

		@Override
		public void onPause() {
			super.onPause();
			pause();
		}

		@Override
		public void onSkipToNext() {
			super.onSkipToNext();
			playNext(false);
		}

		@Override
		public void onSkipToPrevious() {
			super.onSkipToPrevious();
			playPrevious();
		}

		@Override
		public void onStop() {
			super.onStop();
			stopPlayback(true);
		}

	};

	/**
	 * Publishes an error state whose message is the string resource errorId, with the position
	 * unknown.
	 */
	private void updatePlaybackState(int errorId) {
		PlaybackStateCompat state = new PlaybackStateCompat.Builder()
				.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
				.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, getString(errorId))
				.build();
		mediaSession.setPlaybackState(state);
	}
	
	private void playFallbackTrack() {
		Mixtape mixtape = MediaLibrary.INSTANCE.getFirstMixtape();
		if (mixtape != null) {
			PlaybackManager.play(mixtape);
		} else {
			updatePlaybackState(R.string.playback_failed);
		}
	}

	private void searchAndPlay(String query) {
		// The request runs asynchronously; the result arrives in onSuccess or handleError.
		ApiClient.getApi().search(query, 0).enqueue(new ApiCallback<SearchResults>() {
			
			@Override
			protected void onSuccess(SearchResults body) {
				playSearchResult(body);
			}

			@Override
			protected void handleError(String errorMessage) {
				super.handleError(errorMessage);
				updatePlaybackState(R.string.playback_failed_search);
			}
			
		});
	}

	private void playSearchResult(SearchResults body) {
		if (body != null) {
			// Mixtape results win over track results, and a mixtape hit plays the first track of
			// the first mixtape.
			if (body.mixtapes.size() > 0) {
				PlaybackManager.playTrack(body.mixtapes.get(0), body.mixtapes.get(0).tracks.get(0));
				return;
			} else if (body.tracks.size() > 0) {
				// The track's mixtape is looked up in trackMixtapes, and null is passed if none
				// matches.
				PlaybackManager.playTrack(findMixtapeById(body, body.tracks.get(0).mixtapeId), body.tracks.get(0));
				return;
			}
		}
		updatePlaybackState(R.string.playback_failed_search);
	}
	
	/**
	 * Linear search over trackMixtapes; returns null when no mixtape has the id.
	 */
	public Mixtape findMixtapeById(SearchResults body, int mixtapeId) {
		for (Mixtape mixtape : body.trackMixtapes) {
			if (mixtape.id == mixtapeId) {
				return mixtape;
			}
		}
		return null;
	}

	protected void updateMetadata() {
		Bitmap bm = albumArt == null ? defaultAlbumArt : albumArt;
		// Below API 21, the session gets an immutable copy of the bitmap, and no artwork at all if
		// copying throws.
		if (bm != null && Build.VERSION.SDK_INT < 21) {
			try {
				bm = bm.copy(bm.getConfig(), false);
			} catch (Exception e) {
				// fall back to no artwork if the copy fails
				bm = null;
			}
		}
        
		// Metadata comes from the queue's cached fields, so it reflects the last loadCurrentTrack
		// call.
		MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
				.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bm)
				.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, queue.artist)
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, queue.albumTitle)
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, queue.title)
				.build();
		
		mediaSession.setMetadata(metadata);
	}
	
	protected void updatePlaybackPosition() {
		// Only playing or paused is reported, with the position unknown and speed 1, and the same
		// fixed action set in both states.
		int playbackState = isPlaying() ? PlaybackStateCompat.STATE_PLAYING : 
				PlaybackStateCompat.STATE_PAUSED;
		PlaybackStateCompat state = new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT | 
						PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | 
						PlaybackStateCompat.ACTION_PAUSE | 
						PlaybackStateCompat.ACTION_PLAY | 
						PlaybackStateCompat.ACTION_PLAY_PAUSE | 
						PlaybackStateCompat.ACTION_STOP)
				.setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
				.build();
		mediaSession.setPlaybackState(state);
	}
	
	private Notification buildNotification() {
        Intent notificationIntent = new Intent("com.tellador.action.action_now_playing");
        // Restricting the intent to this package keeps the now-playing action from resolving to
        // another app.
        notificationIntent.setPackage(getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // A recycled bitmap cannot be drawn, so it is dropped and the default art is shown
        // instead.
        if (albumArt != null && albumArt.isRecycled()) {
        	albumArt = null;
        }

        // Actions are added in the order prev, play/pause, next, so the compact-view indices 1 and
        // 2 are play/pause and next; dismissing the notification or pressing cancel sends STOP.
        return new NotificationCompat.Builder(this, NotificationChannels.INSTANCE.getMusicChannelId())
                .setShowWhen(false)
                .setOngoing(false).setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(buildActionIntent("com.tellador.action.STOP"))
                        .setShowActionsInCompactView(1, 2))
                .setColor(0xFF00457F).setLargeIcon(albumArt != null ? albumArt : defaultAlbumArt)
                .setSmallIcon(R.drawable.notification_icon)
                .setDeleteIntent(buildActionIntent("com.tellador.action.STOP"))
                .setContentTitle(queue.title)
                .setContentText(queue.artist).setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_media_rewind, "prev", buildActionIntent("com.tellador.action.REWIND"))
                .addAction(isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play, isPlaying() ? "pause" : "play",
                        buildActionIntent(isPlaying() ? "com.tellador.action.PAUSE" : "com.tellador.action.PLAY"))
                .addAction(R.drawable.ic_media_fast_forward, "next", buildActionIntent("com.tellador.action.SKIP"))
                .build();
    }

    private PendingIntent buildActionIntent(String action) {
        // Targets the concrete subclass, so the action arrives in onStartCommand; these
        // PendingIntents share request code 0 and differ only by action, which is enough for
        // Android to keep them distinct.
        Intent intent = new Intent(this, getClass());
        intent.setAction(action);
        return PendingIntent.getService(this, 0, intent, 0);
    }
    
	protected void postPlaybackAction() {
		// Posted on the default EventBus for subscribers elsewhere in the app.
		eventBus.post(new PlaybackManager.PlaybackAction());
	}

	/**
	 * Every host, the streaming CDN host included, goes through the default hostname verification.
	 */
	private void setupHostnameVerifier() {
		// Captures whatever default verifier is in place when onCreate runs; each service creation
		// wraps the current default again.
		final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				return defaultVerifier.verify(hostname, session);
			}
		});
	}

	private ImageLoader.ImageCallback albumArtCallback = new ImageLoader.ImageCallback() {
		
		@Override
		public void onLoaded(Bitmap bitmap) {
            albumArt = bitmap;
            
            // While paused, the new art is only stored and appears on the next notification or
            // metadata update.
            if (isPlaying()) {
            	updateNotification();
            	updateMetadata();
            }
		}
	};

	protected void loadAlbumArt() {
		// Loading is asynchronous; the result arrives through albumArtCallback.
		ImageLoader.loadBitmap(queue.imageUrl, albumArtCallback);
	}
	
	public boolean hasCurrentTrack() {
        // False both before any track is loaded and after storePosition has cleared trackId.
        return queue != null && queue.trackId != 0;
	}

	public PlaybackQueue getQueue() {
		return queue;
	}

	public void togglePlayback() {
		if (isPlaying()) {
			pause();
		} else {
			play();
		}
	}

	protected void prepareCurrentTrack() {
		// The boolean result is ignored, so a track with no URL is still prepared, with streamUrl
		// set to null.
		queue.loadCurrentTrack(isOfflineMode(), isStreamingEnabled());
		// Log new position
		EventTracker.postTrackPlay(queue.trackId);
	}
	
	public float getProgressPercent() {
		// Duration is converted to milliseconds with a floor of 1, which avoids dividing by zero;
		// for example, 66666 ms into a 200-second track gives 33.333, rounded to 33.33.
		float duration = Math.max(1f, queue.durationSeconds * 1000f);
		float progress = getPosition() / duration * 100f;
		progress = Math.round(progress * 100f) / 100f;
		return progress;
	}

    /**
     * Only allowed clients get the browsable root.
     */
	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		Log.d(TAG,"OnGetRoot");
		// Clients that are not allowed get an empty root, and onLoadChildren answers it with an
		// empty list.
		if (AutoHelper.isAllowedPackage(clientPackageName)) {
			return new BrowserRoot("__ROOT__",null);
		} else {
			return new BrowserRoot("__EMPTY__",null);
		}
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		if ("__EMPTY__".equals(parentId)) {
			result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
			return;
		}
		
		if ("__ROOT__".equals(parentId)) {
			// Results come from MediaLibrary's current data; the refresh below runs only after the
			// result is sent.
			result.sendResult(MediaLibrary.INSTANCE.getRootItems());
		} else {
			List<MediaBrowserCompat.MediaItem> children = MediaLibrary.INSTANCE.getChildren(parentId);
			result.sendResult(children);
		}
		
		// Refresh the cached mixtapes
		MixtapeRepository.INSTANCE.refreshAll();
	}

	private void registerCarReceiver() {
		// Android Auto media status broadcast; only the "media_connected" status triggers an
		// action.
		IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");
		carConnectionReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "Connection event to Android Auto");
				String status = intent.getStringExtra("media_connection_status");
				if ("media_connected".equals(status))
				{
					onCarConnected();
				}
			}
		};

		// Registered in onCreate and unregistered in onDestroy, so it lives as long as the
		// service.
		registerReceiver(carConnectionReceiver, filter);
	}

	private void unregisterCarReceiver() {
		unregisterReceiver(carConnectionReceiver);
	}

	private void onCarConnected() {
		MixtapeRepository.INSTANCE.refreshAll();
	}
	
}
