/*
 * Writes playback status, error codes and screen names to the Android log under one tag.
 */
package com.tellador.ui;

import android.util.Log;

public class PlaybackLogger {

    private static final String TAG = "PlaybackLogger";

    public static void logOk() {
        Log.i(TAG, "Playback ok");
    }

    public static void logError(int code) {
        // Logged at error level, unlike the info lines.
        Log.e(TAG, "Playback error " + code);
    }

    public static void logScreen(String screenName) {
        Log.i(TAG, "Screen " + screenName);
    }
}
