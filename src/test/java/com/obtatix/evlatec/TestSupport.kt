package com.obtatix.evlatec

import android.os.Looper
import com.obtatix.evlatec.server.LocalServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** One local server for the whole run: the analytics client reads its base URL once. */
object TestServer {
    val server: LocalServer by lazy { LocalServer().apply { start() } }
}

/** Idles the main looper until the condition holds, failing once [millis] have passed. */
fun until(millis: Long = 10000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        assertTrue("waited for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
