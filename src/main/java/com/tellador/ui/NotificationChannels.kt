/*
 * Registers the push and music notification channels on Android O and later, where a notification
 * needs a channel, and does nothing on earlier versions. Each channel has default importance, no
 * lights, vibration or sound, and public lock-screen visibility.
 */
package com.tellador.ui

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.tellador.radio.R

object NotificationChannels {
    class ChannelSpec(val id: String, val nameResId: Int)

    var pushChannelId = "push_messages"
        private set
    var musicChannelId = "music"
        private set

    /**
     * The ids are read into the specs when the object initialises.
     */
    val channelSpecs = listOf(
        ChannelSpec(pushChannelId, R.string.push_messages),
        ChannelSpec(musicChannelId, R.string.music)
    )

    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels(context)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        channelSpecs.forEach { spec ->
            val channel = NotificationChannel(
                spec.id,
                context.getString(spec.nameResId),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                enableLights(false)
                enableVibration(false)
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            // Creating a channel with an id that already exists makes no duplicate, so
            // ensureChannels can run on every start.
            manager.createNotificationChannel(channel)
        }
    }
}
