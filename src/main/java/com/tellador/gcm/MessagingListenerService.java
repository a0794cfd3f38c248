/*
 * Receives push messages and turns each one into a system notification that opens the app's main
 * screen. onMessageReceived reads title, message and mixtape_id from the payload. showNotification
 * then puts the message and mixtape id on an intent, wraps it in a one-shot pending intent and
 * posts it on the push channel.
 */
package com.tellador.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.tellador.PrefKeys;
import com.tellador.radio.R;
import com.tellador.ui.NotificationChannels;

public class MessagingListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i("MsgListenerService", "onMessageReceived");
        // Messages are dropped without a notification unless PrefKeys.autoLoginEnabled is true at
        // the moment of delivery.
        boolean showNotifications = PrefKeys.autoLoginEnabled;
        if (!showNotifications) {
            return;
        }
        try {
            Log.i("MsgListenerService", "Received "+data.toString());

            //default properties
            String defaultTitle = getString(R.string.notification_title);
            String message = data.getString("message");
            String mixtapeIdStr = data.getString("mixtape_id");
            // A missing or empty mixtape_id becomes 0. A non-numeric one makes Integer.valueOf
            // throw, the catch below swallows it, and no notification is shown.
            int mixtapeId = mixtapeIdStr != null && mixtapeIdStr.length() > 0 ? Integer.valueOf(mixtapeIdStr) : 0;

            // A title key that is present but null is passed on as null rather than falling back
            // to the default title.
            String title = data.containsKey("title") ? data.getString("title") : defaultTitle;

            showNotification(title, message, mixtapeId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showNotification(String title, String message, int mixtapeId) {

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent("com.tellador.action.action_open_main");
        // Restricting the implicit action to this app's own package keeps it from resolving to
        // another app's activity.
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("mixtapeId", mixtapeId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with CANCEL_CURRENT means each new notification cancels the previous
        // pending intent, so no older one fires with stale extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, NotificationChannels.INSTANCE.getPushChannelId())
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new push replace the notification already shown instead of
        // stacking.
        mNotifyMgr.notify(0, mNotifyBuilder.build());
    }
}
