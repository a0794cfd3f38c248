/*
 * Debug-log helper that joins any number of values into one line under a single tag.
 */
package com.tellador.ui;

import android.util.Log;

public class ConsoleLog {

    private static final String TAG = "ConsoleLog";

    /** Logs the values joined by spaces. */
    public static void log(Object... values) {
        StringBuilder line = new StringBuilder();
        for (Object value : values) {
            // The separator goes only between values, so there is no leading space; a null value
            // prints as "null".
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(value);
        }
        Log.d(TAG, line.toString());
    }
}
