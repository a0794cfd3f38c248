package com.tellador;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.tellador.net.ApiClient;
import com.tellador.radio.ui.activity.MainActivity;
import com.tellador.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against its own stand-in API server, with the app pointed at it the way the start
 * points it (PrefKeys.baseUrl, then ApiClient.init), and the app's static state cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        PrefKeys.baseUrl = server.start();
        app = RuntimeEnvironment.getApplication();
        ApiClient.init(app);
        UserSession.logout();
        setStatic(PlaybackManager.class, "service", null);
        for (String name : new String[]{"radioPlaylists", "userPlaylists", "favoritePlaylist"}) {
            setStatic(MainActivity.class, name, null);
        }
        setStatic(MainActivity.class, "currentPlaylistId", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Plays Android's part for bindService: creates the service and hands its binder to whoever
     * binds that service.
     */
    protected <T extends Service> T hostService(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
