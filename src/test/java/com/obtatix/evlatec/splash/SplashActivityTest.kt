/*
 * Launches the app's launcher activity and checks where the splash screen goes and what device id
 * it stores. Without a stored id it gets one from TestServer and opens the tutorial. A stored id
 * skips the request and, with the tutorial flag off, opens the main screen. An unreachable server
 * still leads to the tutorial.
 */
package com.obtatix.evlatec.splash

import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.host.launch
import com.obtatix.evlatec.host.waitForNext
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.tutorial.TutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a fresh launch intent.
     */
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun firstStartStoresTheServersIdAndOpensTheTutorial() {
        val server = TestServer.server
        val next = waitForNext(launch(launcher))

        assertEquals(TutorialActivity::class.java.name, next!!.component!!.className)
        val id = UserPreferences(app).getEvlatecId()
        // The stored id must be the one TestServer issued under the device key used here.
        assertEquals(server.profilingIds["robolectric-device-1"], id)
        // Guards against both sides being empty and so equal.
        assertTrue(id.isNotEmpty())
    }

    @Test
    fun storedIdSkipsTheRequest() {
        val server = TestServer.server
        UserPreferences(app).setEvlatecId("stored-id")
        UserPreferences(app).setTutorial(false)
        val before = server.profilingRequests

        val next = waitForNext(launch(launcher))

        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals(before, server.profilingRequests)
        assertEquals("stored-id", UserPreferences(app).getEvlatecId())
    }

    @Test
    fun launcherGoesOnToTheTutorialWhenNoServerAnswers() {
        // Reading TestServer.server first runs its initialization before the property is saved and
        // replaced.
        TestServer.server
        val url = System.getProperty("evlatec.profiling.url")
        // Binding port 0 picks a free port, and use closes it at once, so nothing listens there.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("evlatec.profiling.url", "http://127.0.0.1:$closedPort/profiling/")
        try {
            val next = waitForNext(launch(launcher))

            assertEquals(TutorialActivity::class.java.name, next!!.component!!.className)
            assertEquals("", UserPreferences(app).getEvlatecId())
        } finally {
            System.setProperty("evlatec.profiling.url", url)
        }
    }
}
