/*
 * Each call builds one JSON event object, wraps it in a single-element array and posts it with the
 * stored auth token; the reply is ignored.
 */
package com.tellador.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tellador.Prefs;
import com.tellador.net.ApiCallback;
import com.tellador.net.ApiClient;

/**
 * Posts playback events to the API as a JSON array, e.g. [{"type":"play","track":7}].
 */
public class EventTracker {

    public static void postTrackPlay(int trackId) {
        JsonObject event = new JsonObject();
        event.addProperty("type", "play");
        event.addProperty("track", trackId);
        post(event);
    }

    /** percent: how much of the track was played, 0 to 100. */
    public static void postTrackCompletion(int trackId, float percent) {
        JsonObject event = new JsonObject();
        event.addProperty("type", "completion");
        event.addProperty("track", trackId);
        event.addProperty("percent", percent);
        post(event);
    }

    /**
     * Each event goes out in its own request; events are never batched.
     */
    private static void post(JsonObject event) {
        JsonArray events = new JsonArray();
        events.add(event);
        // The array is sent as its JSON text, e.g.
        // [{"type":"completion","track":7,"percent":50.0}] for a float percent of 50.
        ApiClient.getApi().postEvents(Prefs.INSTANCE.getAuthToken(), events.toString())
                .enqueue(new ApiCallback<Void>() {
                    // Empty on success: nothing reads the reply.
                    @Override
                    protected void onSuccess(Void response) {
                    }
                });
    }
}
