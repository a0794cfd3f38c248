/*
 * Turns play requests into a PlaybackQueue and hands it to a bound PlaybackService, binding to the
 * local ExoPlaybackService on the first request. The request travels with a PlaybackConnection and
 * is loaded once the binder arrives; after that, requests go straight to the service. Control and
 * query methods do nothing or return defaults while no service is bound. setContext must be called
 * before the first play request, because binding uses the stored context. The cast switch methods
 * unbind the current service and rebind the other one with the current queue.
 */
package com.tellador;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tellador.model.Mixtape;
import com.tellador.model.Playlist;
import com.tellador.model.Track;
import com.tellador.service.CastPlaybackService;
import com.tellador.service.ExoPlaybackService;
import com.tellador.service.PlaybackQueue;
import com.tellador.service.PlaybackService;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class PlaybackManager {

    private static final String TAG = PlaybackManager.class.getName();
    /**
     * Used for every bind and unbind; it stays null until setContext runs.
     */
    private static Context context;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every caller
     * checks it first.
     */
    private static PlaybackService service;
    /**
     * Holds only the most recent connection, which the switch methods use to unbind.
     */
    private static ServiceConnection connection;
    private static Class<PlaybackService> serviceClass;

    /**
     * The process-wide default bus, so subscribers registered on it receive RequestEvent.
     */
    private static EventBus eventBus = EventBus.getDefault();

    public static void setContext(Context context) {
        PlaybackManager.context = context;
    }

    public static boolean play(Mixtape mixtape){
        return playAt(mixtape, 0);
    }

    public static boolean playAt(Mixtape mixtape, int position){
        eventBus.post(new RequestEvent());
        return startPlayback(1, mixtape, mixtape.tracks, position);
    }

    public static boolean playAlbum(Playlist playlist, int position){
        eventBus.post(new RequestEvent());
        // No album is attached here; only the playlist's tracks form the queue.
        return startPlayback(3, null, playlist.tracks, position);
    }

    public static boolean playTrack(Mixtape album, Track track){
        eventBus.post(new RequestEvent());
        // A one-track queue, so playback starts at index 0.
        List<Track> queue = new ArrayList<>();
        queue.add(track);
        return startPlayback(2, album, queue, 0);
    }

    public static boolean startPlayback(int source, Mixtape album, List<Track> tracks, int position){
        PlaybackQueue request = new PlaybackQueue();
        request.sourceType = source;
        request.album = album;
        // Both lists are new copies, so later edits to the caller's list or to one of the two
        // lists leave the others unchanged.
        request.tracks = new ArrayList<>(tracks);
        request.fallbackTracks = new ArrayList<>(tracks);
        request.currentIndex = position;
        // While unbound, the request is carried by the new connection and loaded on connect, so
        // true is returned before playback can actually start.
        if(service == null) {
            bindService(ExoPlaybackService.class, request);
        } else {
            service.loadQueue(request);
        }
        return true;
    }


    public static void play() {
        if(service != null) {
            service.play();
        }
    }

    public static void pause() {
        if(service != null) {
            service.pause();
        }
    }

    public static void togglePlayback() {
        if(service != null) {
            service.togglePlayback();
        }
    }

    public static void stop(boolean broadcast) {
        if(service != null) {
            service.stopPlayback(broadcast);
        }
    }

    public static void next(boolean finished) {
        if(service != null) {
            service.playNext(finished);
        }
    }

    public static void previous() {
        if (service != null){
            service.playPrevious();
        }
    }

    public static class PlaybackAction{}
    public static class StopAction{}

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; each call makes a new connection
     * that owns the given request.
     */
    private static void bindService(Class serviceClass, final PlaybackQueue request) {
        PlaybackManager.serviceClass = serviceClass;
        Intent intent = new Intent(context, PlaybackManager.serviceClass);
        PlaybackManager.connection = new PlaybackConnection(request);
        context.bindService(intent, PlaybackManager.connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns an empty queue rather than null when unbound, so the switch methods can still pass a
     * queue to bindService.
     */
    public static PlaybackQueue getCurrentRequest() {
        if(service == null)
            return new PlaybackQueue();
        return service.getQueue();
    }

    public static boolean isPlaying() {
        if(service == null)
            return false;
        return service.isPlaying();
    }

    public static boolean isReady() {
        if(service == null)
            return false;
        return service.hasCurrentTrack();
    }

    public static long getPosition() {
        if(service == null)
            return 0;
        return service.getPosition();
    }

    public static float getProgressPercent() {
        if(service == null)
            return 0f;
        return service.getProgressPercent();
    }
    private static class PlaybackConnection implements ServiceConnection {
        private PlaybackQueue request;

        public PlaybackConnection(PlaybackQueue request) {
            this.request = request;
        }


        /**
         * Only the local binder type is expected here; the queue captured at bind time is loaded
         * as soon as the service is available.
         */
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.i(TAG, "Service connected");
            PlaybackManager.service = ((PlaybackService.LocalBinder) service)
                    .getService();

            PlaybackManager.service.loadQueue(request);
        }

        /**
         * Clearing the field turns controls into no-ops, and the next play request binds again.
         */
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    ////////////// GOOGLE CAST SUPPORT
    public static void switchToCast() {
        // Only the local player can switch to cast. Unbinding does not clear the service field, so
        // getCurrentRequest still reads the old service's queue and carries it over to the cast
        // service.
        if(service == null || !(service instanceof ExoPlaybackService))
            return;
        stop(false);
        if(connection != null) context.unbindService(connection);
        bindService(CastPlaybackService.class, getCurrentRequest());
    }

    public static void switchToExo() {
        // Already on the local player: its binding stays and no second one is made.
        if(service instanceof ExoPlaybackService)
            return;
        // From cast, the old binding is dropped before the local one is made; if nothing is bound,
        // the local service starts with an empty queue.
        if(service != null && service instanceof CastPlaybackService) {
            if(connection != null) context.unbindService(connection);
        }
        bindService(ExoPlaybackService.class, getCurrentRequest());
    }

    /**
     * Posted with no data by playAt, playAlbum and playTrack before their queue is built.
     */
    public static class RequestEvent {
    }
}
