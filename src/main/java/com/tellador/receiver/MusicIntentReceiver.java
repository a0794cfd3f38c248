/*
 * Turns system audio broadcasts into playback commands. Audio becoming noisy, such as when
 * headphones are unplugged, pauses playback. Media button presses map to toggle, stop, next,
 * previous, play or pause. Nothing happens until PlaybackManager reports that it is ready.
 */
package com.tellador.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.tellador.PlaybackManager;

public class MusicIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        if(!PlaybackManager.isReady())
            return;

        if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            PlaybackManager.pause();
        else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
        {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            // Each button press sends a down event and an up event, so acting only on ACTION_DOWN
            // keeps one press from firing twice.
            if(event.getAction() != KeyEvent.ACTION_DOWN)
                return;

            switch (event.getKeyCode())
            {
                // The headset hook falls through, so a single headset button toggles playback like
                // play/pause.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    PlaybackManager.togglePlayback();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    PlaybackManager.stop(true);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    PlaybackManager.next(false);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    PlaybackManager.previous();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    PlaybackManager.play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    PlaybackManager.pause();
                    break;
            }
        }
    }
}
