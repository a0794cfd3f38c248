package com.tellador;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.tellador.model.UserProfile;
import com.tellador.net.ApiClient;
import com.tellador.radio.ui.activity.MainActivity;
import com.tellador.stub.ApiServer;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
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

    /** idleUntil that also moves the fake clock, which ExoPlayer's own thread runs by. */
    protected static void playUntil(BooleanSupplier condition) {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    /** Logs the demo account in through UserSession, as the login screen does. */
    protected static void logIn() {
        UserSession.login("demo", "demo1234", new UserSession.LoginCallback() {
            protected void onFinish() {}
            protected void onSuccess(UserProfile user) {}
            protected void onError(String errorMessage) {}
        });
        idleUntil(UserSession::isLoggedIn);
    }

    /** A private field of the object (looked up from its class upwards) or of the class given. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw new AssertionError(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls queued or running on the app's HTTP client. */
    protected static int pendingCalls() {
        Dispatcher d = AppTestBase.<OkHttpClient>field(ApiClient.class, "httpClient").dispatcher();
        return d.queuedCallsCount() + d.runningCallsCount();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
