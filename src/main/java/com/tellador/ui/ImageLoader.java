/*
 * Each fetch runs on a shared cached thread pool, and its result is posted through a main-looper
 * handler, so callbacks always run on the main thread. loadInto wraps loadBitmap, setting the view
 * before passing the bitmap on.
 */
package com.tellador.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches images over HTTP off the main thread and delivers them on the main thread. A missing
 * URL or a failed fetch or decode delivers null.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * A cached pool makes a thread per concurrent fetch and reuses idle ones; nothing caps how
     * many run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ImageCallback {
        void onLoaded(Bitmap bitmap);
    }

    public static void loadBitmap(final String url, final ImageCallback callback) {
        // Even a missing URL answers through the handler, so the callback never runs inside the
        // caller's own call.
        if (url == null || url.length() == 0) {
            deliver(null, callback);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(fetch(url), callback);
            }
        });
    }

    /** Like loadBitmap, and a loaded image is also shown in the view before the callback runs. */
    public static void loadInto(String url, final ImageView imageView, final ImageCallback callback) {
        loadBitmap(url, new ImageCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                // A failed load leaves whatever the view already shows.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                callback.onLoaded(bitmap);
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // An HTTP status of 400 or more makes getInputStream throw into the catch;
            // decodeStream returns null for data it cannot decode.
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot load " + url + ": " + e);
            return null;
        } finally {
            // Runs after success and failure alike; the connection is null only when the URL or
            // openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void deliver(final Bitmap bitmap, final ImageCallback callback) {
        // Null results are posted too, so every request gets exactly one callback.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(bitmap);
            }
        });
    }
}
