/*
 * Keeps an ordered track list with a current index and caches display and playback fields for the
 * track at that index. A caller sets tracks, currentIndex, sourceType and album, then calls
 * loadCurrentTrack, which copies that track's id, title and duration, picks album title and art by
 * source type, resolves the artist, and chooses between a downloaded file and a remote URL. The
 * cached fields keep their values until the next loadCurrentTrack call, and some of them survive
 * it on certain paths.
 */
package com.tellador.service;

import android.util.Log;

import com.tellador.model.Mixtape;
import com.tellador.model.Track;
import com.tellador.ui.Utils2;

import java.util.List;

public class PlaybackQueue {

	private static final String TAG = PlaybackQueue.class.getName();
	
	public int sourceType;

	public Mixtape album;

	/** Tracks in this queue */
	public List<Track> tracks;
	public List<Track> fallbackTracks;
	
	/**
	 * Neither getCurrentTrack nor loadCurrentTrack checks this index, so a value outside tracks
	 * makes List.get throw IndexOutOfBoundsException.
	 */
	public int currentIndex;
	
	// Current track
	public int trackId;
	public String title;
	public String albumTitle;
	public String artist;
	public String imageUrl;
	public int durationSeconds;
	public String streamUrl;
	public boolean isLocal;

	public String getDisplayTitle() {
		return Utils2.joinWithDash(artist, title);
	}

	public Track getCurrentTrack() {
		return tracks.get(currentIndex);
	}
	
	public boolean loadCurrentTrack(boolean offline, boolean streaming) {
		Track currentTrack = tracks.get(currentIndex);
		// PlaybackService reads a trackId of 0 as no current track, so a track whose id is 0
		// counts as not loaded.
		trackId = currentTrack.id;
		title = currentTrack.title;
		try {
			// A non-numeric or null duration string gives 0 here: "215" becomes 215, and "abc" or
			// null becomes 0.
			durationSeconds = Integer.parseInt(currentTrack.duration);
		} catch (NumberFormatException nfe) {
			durationSeconds = 0;
		}
		
		// Types 1 and 2 take album fields, 3 is a playlist. Any other type keeps the previous
		// albumTitle and imageUrl.
		switch (sourceType) {
		case 1:
		case 2:
			albumTitle = album.title;
			imageUrl = album.cover;
			break;
			
		case 3:
			albumTitle = "Playlist";
			// Removes every "tn_" occurrence from the thumbnail URL, so ".../tn_a.jpg" becomes
			// ".../a.jpg".
			imageUrl = currentTrack.mixtapeThumb.replace("tn_", "");
			break;

		}
		// The artist comes from the track, then from the album, then falls back to an empty
		// string, so it never stays null.
		if (currentTrack.artist != null && currentTrack.artist.length() > 0) {
			artist = currentTrack.artist;
		} else if (album.artist != null && album.artist.length() > 0) {
			artist = album.artist;
		} else {
			artist = "";
		}
		
		// Play local data file if it exists
		if (offline && Utils2.dataFileExists(currentTrack.id)) {
			Log.i(TAG, "Track is downloaded, using local file url");
			isLocal = true;
			streamUrl = "file://"+Utils2.getDataFile(currentTrack.id);
			
		} else {
			Log.i(TAG, "Track is not downloaded, using remote playback url");
			String playbackUrl = currentTrack.getPlaybackUrl(streaming);
			// On this path the other fields already hold the new track's values, and isLocal keeps
			// whatever value it had before.
			if (playbackUrl == null || playbackUrl.length() == 0) {
				streamUrl = null;
				return false;
			}
			isLocal = false;
			streamUrl = playbackUrl;
			
		}
		
		return true;
	}

}
