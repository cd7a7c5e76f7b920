package com.obtatix.evlatec.splash

import android.content.Intent
import android.os.Looper
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.tutorial.TutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherGoesOnToTheTutorialWhenNoServerAnswers() {
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("evlatec.profiling.url", "http://127.0.0.1:$closedPort/profiling/")
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity: android.app.Activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<android.app.Activity>, launcher).setup().get()

        var next: Intent? = null
        val end = System.currentTimeMillis() + 10000
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(activity).nextStartedActivity
            Thread.sleep(20)
        }
        assertEquals(TutorialActivity::class.java.name, next!!.component!!.className)
        assertEquals("", UserPreferences(app).getEvlatecId())
    }
}
