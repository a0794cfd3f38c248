package com.tellador.radio;

import android.app.Application;

import com.tellador.PlaybackManager;
import com.tellador.Prefs;
import com.tellador.net.ApiClient;
import com.tellador.ui.NotificationChannels;

/**
 * Wires the app's singletons at start: preferences, the API client, the playback manager and the
 * notification channels.
 */
public class RadioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.INSTANCE.initPrefs(this);
        ApiClient.init(this);
        PlaybackManager.setContext(this);
        NotificationChannels.INSTANCE.ensureChannels(this);
    }
}
