package com.tellador.radio;

import android.app.Application;

import com.tellador.PlaybackManager;
import com.tellador.Prefs;
import com.tellador.net.ApiClient;
import com.tellador.storage.MixtapeStore;
import com.tellador.ui.NotificationChannels;
import com.tellador.ui.Utils2;

/**
 * Wires the app's singletons at start: preferences, the device helpers and mixtape store, the API
 * client, the playback manager and the notification channels.
 */
public class RadioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.INSTANCE.initPrefs(this);
        Utils2.init(this);
        MixtapeStore.init(this);
        ApiClient.init(this);
        PlaybackManager.setContext(this);
        NotificationChannels.INSTANCE.ensureChannels(this);
    }
}
