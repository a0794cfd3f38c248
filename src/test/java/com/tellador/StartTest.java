/*
 * Checks where the splash screen leads: to the login screen with no stored auth token, to the main
 * screen with one. It also checks that the application's start created both notification channels.
 * Each launch runs the splash for one simulated second, then reads the activity it started.
 */
package com.tellador;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tellador.radio.RadioApplication;
import com.tellador.radio.ui.activity.MainActivity;
import com.tellador.radio.ui.activity.SplashActivity;
import com.tellador.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    @Test
    public void splashOpensLoginWithoutToken() {
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void splashOpensMainWithTokenAfterTheApplicationWiredTheApp() {
        assertTrue(app instanceof RadioApplication);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channels exist before any activity is built, so RadioApplication's start has already
        // run.
        assertNotNull(nm.getNotificationChannel("push_messages"));
        assertNotNull(nm.getNotificationChannel("music"));
        // Set before the splash is built, so its check sees the token.
        Prefs.INSTANCE.setAuthToken("token");
        assertEquals(MainActivity.class.getName(), launch());
    }

    private static String launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the fake clock a second so the splash's posted or delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}
