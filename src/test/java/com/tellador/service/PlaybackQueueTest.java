/*
 * Checks how PlaybackQueue.loadCurrentTrack fills the queue's display fields and stream URL. It
 * works from the album, the track at currentIndex, sourceType and whether that track's data file
 * exists on disk. Each test builds a queue by hand, changes one input at a time and reloads.
 */
package com.tellador.service;

import com.tellador.model.Mixtape;
import com.tellador.model.Track;
import com.tellador.ui.Utils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaybackQueueTest {
    private static final String MEDIA = "http://127.0.0.1/media/";

    /**
     * Every track shares one thumbnail, yet the tests expect imageUrl to be the album cover.
     */
    private static Track track(int id, String artist, String duration, String fileUrl, String streamUrl) {
        Track t = new Track();
        t.id = id;
        t.artist = artist;
        t.duration = duration;
        t.mixtapeThumb = MEDIA + "tn_cover12.png";
        t.fileUrl = fileUrl;
        t.streamUrl = streamUrl;
        return t;
    }

    private static PlaybackQueue queue(Track... tracks) {
        PlaybackQueue q = new PlaybackQueue();
        q.album = new Mixtape();
        q.album.title = "Night Drive";
        q.album.artist = "MC Bravo";
        q.album.cover = MEDIA + "cover12.png";
        q.tracks = new ArrayList<>(Arrays.asList(tracks));
        return q;
    }

    @Test
    public void sourceTypesArtistAndDuration() {
        // Track 4 has an empty artist and a numeric duration; track 5 has its own artist and a
        // duration that does not parse.
        PlaybackQueue q = queue(track(4, "", "3", MEDIA + "track4.mp3", null), track(5, "Velvet Rose", "abc", MEDIA + "track5.mp3", null));
        // Source types 1 and 2 both show the album title and cover.
        for (int type : new int[]{1, 2}) {
            q.sourceType = type;
            assertTrue(q.loadCurrentTrack(false, false));
            assertEquals("Night Drive", q.albumTitle);
            assertEquals(MEDIA + "cover12.png", q.imageUrl);
        }
        assertEquals("album artist fallback", "MC Bravo", q.artist);
        assertEquals(3, q.durationSeconds);
        // Types 3 and 0 show the fixed title Playlist but still take the album cover.
        q.sourceType = 3;
        q.loadCurrentTrack(false, false);
        assertEquals("Playlist", q.albumTitle);
        assertEquals(MEDIA + "cover12.png", q.imageUrl);
        // With no album artist either, the empty track artist stays an empty string, not null.
        q.album.artist = null;
        q.sourceType = 0;
        q.loadCurrentTrack(false, false);
        assertEquals("Playlist", q.albumTitle);
        assertEquals("", q.artist);
        q.currentIndex = 1;
        q.loadCurrentTrack(false, false);
        assertEquals("Velvet Rose", q.artist);
        // The duration "abc" cannot be parsed and comes out as 0 rather than failing the load.
        assertEquals(0, q.durationSeconds);
    }

    @Test
    public void localFileAndRemoteUrls() throws Exception {
        PlaybackQueue q = queue(track(4, "MC Bravo", "3", MEDIA + "track4.mp3", MEDIA + "track4.m3u8"), track(9, "X", "3", null, ""));
        q.sourceType = 1;
        // With no data file yet, the (true, true) load picks the stream URL and marks the track as
        // remote.
        assertTrue(q.loadCurrentTrack(true, true));
        assertEquals(MEDIA + "track4.m3u8", q.streamUrl);
        assertFalse(q.isLocal);
        File file = Utils2.getDataFile(4);
        // Both calls must succeed, so the test expects a fresh data directory; an empty file at
        // this path is enough to count as present.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        q.loadCurrentTrack(false, false);
        // With the file present, the (false, false) load still uses the remote file URL.
        assertEquals("online plays remote", MEDIA + "track4.mp3", q.streamUrl);
        assertTrue(q.loadCurrentTrack(true, true));
        assertTrue(q.isLocal);
        assertEquals("file://" + file, q.streamUrl);
        q.currentIndex = 1;
        // Track 9 has a null file URL and an empty stream URL, so the load returns false with no
        // URL, and isLocal keeps the value from the previous track.
        assertFalse(q.loadCurrentTrack(true, true));
        assertNull(q.streamUrl);
        assertTrue("isLocal kept", q.isLocal);
    }
}
