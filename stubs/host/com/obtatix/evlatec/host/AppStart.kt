// Host's part, not the app's: starts the app under Robolectric the way a phone would. It starts the
// local stand-in servers, points the app's base URL settings at them, launches the activity the
// manifest names as launcher and lets the app go on by itself, printing what each screen it reaches
// shows. Run it with the README's start command.
package com.obtatix.evlatec.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.obtatix.evlatec.server.LocalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val server = LocalServer()
        println("Local servers at ${server.start()}")
        try {
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var screens = 0
            while (intent != null && screens++ < 10) {
                val activity = launch(intent)
                show(activity)
                intent = waitForNext(activity)
            }
            println("Profiling requests answered: ${server.profilingRequests}, ids issued: ${server.profilingIds}")
        } finally {
            server.shutdown()
        }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (!view.isShown) return
        when (view) {
            is Button -> println("  [${view.text}]")
            is TextView -> if (view.text.isNotBlank()) println("  ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }
}

/** As Android does: a screen that finishes in onCreate is never started or resumed. */
@Suppress("UNCHECKED_CAST")
fun launch(intent: Intent): Activity {
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val controller = Robolectric.buildActivity(type, intent).create()
    if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
    return controller.get()
}

/** Lets the main looper run, as the phone would, until the screen opens another one or 10 s pass. */
fun waitForNext(activity: Activity): Intent? {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).nextStartedActivity?.let { return it }
        Thread.sleep(50)
    }
    return null
}
