/*
 * Opens the about screen and checks that three social buttons and the privacy notice each start a
 * view intent for their own web address, in button order. The notice's text must carry exactly one
 * underline span, and that span must reach the end of the text.
 */
package com.obtatix.evlatec.about

import android.content.Intent
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.widget.TextView
import com.obtatix.evlatec.R
import com.obtatix.evlatec.host.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun eachSocialButtonAndTheUnderlinedPrivacyNoticeOpenTheirAddressInTheBrowser() {
        val about = launch(AboutActivity.newIntent(RuntimeEnvironment.getApplication()))
        val notice = about.findViewById<TextView>(R.id.private_policy_button)
        // single() fails if the text has no underline span or more than one.
        val underline = (notice.text as Spanned).getSpans(0, notice.text.length, UnderlineSpan::class.java).single()
        assertEquals(notice.text.length, (notice.text as Spanned).getSpanEnd(underline))

        // Each click queues one started activity, which is read right away so the results line up
        // with the button list.
        val opened = listOf(R.id.twitter_button, R.id.instagram_button, R.id.facebook_button, R.id.private_policy_button).map {
            about.findViewById<android.view.View>(it).performClick()
            shadowOf(about).nextStartedActivity.also { intent -> assertEquals(Intent.ACTION_VIEW, intent.action) }.dataString
        }
        assertEquals(listOf("https://twitter.com/sample_account", "https://www.instagram.com/sample_account/",
            "https://www.facebook.com/sample_account", "https://www.app.example/privacy-notice"), opened)
    }
}
