/*
 * Walks the tutorial from its first page to the finish button. It checks that finishing opens the
 * main screen, clears the tutorial flag and keeps a later splash launch from showing the tutorial
 * again.
 */
package com.obtatix.evlatec.tutorial

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.host.launch
import com.obtatix.evlatec.host.waitForNext
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {

    @Test
    fun threePagesThenFinishOpensTheMainScreenAndTheTutorialIsNotShownAgain() {
        val app = RuntimeEnvironment.getApplication()
        val tutorial = launch(TutorialActivity.newIntent(app))
        val pager = tutorial.findViewById<ViewPager>(R.id.tutorial_view_pager)
        val button = tutorial.findViewById<Button>(R.id.skip_button)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(app.getString(R.string.label_skip), button.text)

        // Runs the work posted on the main looper before the page is switched.
        shadowOf(Looper.getMainLooper()).idle()
        // Jumps straight to the last of the three pages, index 2, without animation. The same
        // button then reads as finish.
        pager.setCurrentItem(2, false)
        assertEquals(app.getString(R.string.finish_tutorial), button.text)
        button.performClick()

        assertEquals(MainActivity::class.java.name, waitForNext(tutorial)!!.component!!.className)
        assertFalse(UserPreferences(app).getTutorial())
        // The splash opens the main screen only when an id is also stored, as SplashActivityTest
        // shows.
        UserPreferences(app).setEvlatecId("stored-id")
        val next = waitForNext(launch(Intent(app, SplashActivity::class.java)))
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }
}
