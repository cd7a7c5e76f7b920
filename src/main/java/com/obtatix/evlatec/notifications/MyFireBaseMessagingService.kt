package com.obtatix.evlatec.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.obtatix.evlatec.R
import com.obtatix.evlatec.main.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFireBaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(newToker: String) {
        super.onNewToken(newToker)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Only messages carrying a notification payload with both a title and a body are handled
        // here; any other message shows nothing.
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        if (title != null && body != null) createNotification(title, body)

    }

    private fun createNotification(title: String, content: String) {
        val launcherIntent = Intent(this, MainActivity::class.java)
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 gives every notification the same pending intent, which stays usable after
        // a tap so that the other notifications still open the app.
        val pendingIntent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(sound)
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Using the current time in milliseconds, cut down to Int, as the id gives each message
        // its own notification rather than replacing the last one.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }

}
