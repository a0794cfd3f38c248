/*
 * Drives the push-message service under Robolectric and checks the notification it posts: the
 * channel, the title and text, and the pending intent that opens the main screen with the mixtape
 * id and message. Each test puts key/value pairs into a Bundle, passes it straight to
 * onMessageReceived on a newly created service, and then reads the shadow notification manager.
 * The static auto-login flag is saved before each test and restored after it, because one test
 * turns it off to check that messages are dropped.
 */
package com.tellador.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tellador.AppTestBase;
import com.tellador.PrefKeys;
import com.tellador.radio.R;
import com.tellador.radio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MessagingListenerServiceTest extends AppTestBase {

    /**
     * Holds the static auto-login flag's value from before the test, so a test that changes it
     * does not affect later tests.
     */
    private boolean flag;

    @Before
    public void saveFlag() {
        flag = PrefKeys.autoLoginEnabled;
    }

    @After
    public void restoreFlag() {
        PrefKeys.autoLoginEnabled = flag;
    }

    /**
     * Arguments alternate key, value, key, value; an odd count throws on the last key, because i +
     * 1 runs past the end of the array.
     */
    private ShadowNotificationManager receive(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Each call builds and creates a new service instance; no assertion here reads the sender
        // argument.
        Robolectric.buildService(MessagingListenerService.class).create().get().onMessageReceived("sender", data);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushMessageNotifiesAndOpensMainScreen() {
        ShadowNotificationManager nm = receive("title", "New drop", "message", "Night Drive is out", "mixtape_id", "12");
        Notification n = nm.getNotification(0);
        assertNotNull(n);
        assertEquals("push_messages", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("push_messages"));
        assertEquals("New drop", shadowOf(n).getContentTitle().toString());
        assertEquals("Night Drive is out", shadowOf(n).getContentText().toString());
        // getSavedIntent returns the Intent stored in the PendingIntent, so its extras and target
        // can be checked without firing it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The string "12" from the message data arrives as the int extra mixtapeId; the default of
        // -1 would mean the extra is missing.
        assertEquals(12, open.getIntExtra("mixtapeId", -1));
        assertEquals("Night Drive is out", open.getStringExtra("message"));
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void messageRules() {
        PrefKeys.autoLoginEnabled = false;
        // With auto-login off, no notification is posted at all.
        assertEquals("dropped while auto-login is off", 0, receive("message", "hi").size());
        PrefKeys.autoLoginEnabled = true;
        // A non-numeric mixtape_id also drops the message; it does not fall back to a default id.
        assertEquals("non-numeric mixtape id", 0, receive("message", "hi", "mixtape_id", "x").size());
        Notification n = receive("message", "hi").getNotification(0);
        // With no title key, the title falls back to the notification_title string resource, and
        // the missing mixtape id becomes 0 in the intent.
        assertEquals(app.getString(R.string.notification_title), shadowOf(n).getContentTitle().toString());
        assertEquals(0, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("mixtapeId", -1));
        // A second message leaves the count at one, so each new push replaces the earlier
        // notification rather than adding another.
        assertEquals("replaces, not stacks", 1, receive("message", "again").size());
    }
}
