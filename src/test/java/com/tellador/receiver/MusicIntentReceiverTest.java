/*
 * Sends media-button and audio-becoming-noisy broadcasts through the application and checks how
 * the local playback service reacts. Each test starts playlist 101 on a hosted ExoPlaybackService
 * with the shared play helper. It then broadcasts an event and idles before reading the player
 * state. Only key-down events take effect, and each key has the matching effect on playback.
 */
package com.tellador.receiver;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.tellador.AppTestBase;
import com.tellador.service.ExoPlaybackService;

import org.junit.Test;

import static com.tellador.service.PlaybackServiceTest.play;
import static org.junit.Assert.*;

public class MusicIntentReceiverTest extends AppTestBase {

    private void press(int action, int keyCode) {
        // Wraps a KeyEvent with the given action and key code in an ACTION_MEDIA_BUTTON intent.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // A condition that is already true lets queued main-looper work run without waiting on any
        // state.
        idleUntil(() -> true);
    }

    @Test
    public void mediaButtonsAndNoisyDrivePlayback() throws Exception {
        ExoPlaybackService exo = play(hostService(ExoPlaybackService.class), 101);
        // The noisy-audio broadcast, as sent when headphones are unplugged, pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idleUntil(() -> !exo.isPlaying());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(exo.isPlaying());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(exo.isPlaying());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        // Next moves from track 1 to track 2, and previous goes back to 1.
        assertEquals(2, exo.getQueue().trackId);
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, exo.getQueue().trackId);
    }

    @Test
    public void onlyKeyDownActsAndHookTogglesAndStopStops() throws Exception {
        ExoPlaybackService exo = play(hostService(ExoPlaybackService.class), 101);
        // A key-up pause leaves playback running.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(exo.isPlaying());
        // The headset hook toggles, pausing here; play/pause then toggles playback back on.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(exo.isPlaying());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(exo.isPlaying());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(exo.isPlaying());
    }
}
