/*
 * Delivers two messages straight to the created service and inspects the shadow notification
 * manager. A message with only data keys adds nothing, while one whose gcm.n keys give a
 * notification title and body adds exactly one notification. Sending that notification's content
 * intent must start the main activity, which Robolectric records on the application's shadow.
 */
package com.obtatix.evlatec.notifications

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.obtatix.evlatec.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFireBaseMessagingServiceTest {

    @Test
    fun messageShowsANotificationWhoseTapOpensTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MyFireBaseMessagingService::class.java).create().get()
        // A data-only message shows nothing.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("ruta", "5") }))
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Ruta 5"); putString("gcm.n.body", "Servicio retrasado")
        }))

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, notifications.size)
        val notification = notifications[0]
        // android.title and android.text are the extras keys Notification uses for its title and
        // body.
        assertEquals("Ruta 5", notification.extras.getString("android.title"))
        assertEquals("Servicio retrasado", notification.extras.getString("android.text"))
        notification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
