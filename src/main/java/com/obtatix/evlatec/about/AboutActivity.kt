/*
 * Shows the about screen with a toolbar, three social icons and an underlined privacy policy link.
 * Each click handler passes a fixed URL to openBrowser, which sends an ACTION_VIEW intent so
 * another app opens the page. The toolbar's up arrow acts like the back button.
 */
package com.obtatix.evlatec.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.obtatix.evlatec.R

class AboutActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers start this screen with the intent returned here.
         */
        fun newIntent(context: Context) = Intent(context, AboutActivity::class.java)
    }

    private val TWITTER_URL = "https://twitter.com/sample_account"
    private val INSTAGRAM_URL = "https://www.instagram.com/sample_account/"
    private val FACEBOOK_URL = "https://www.facebook.com/sample_account"
    private val POLICY_POLICY_URL = "https://www.app.example/privacy-notice"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // These calls only take effect because the toolbar was installed as the support action bar
        // first; otherwise supportActionBar would be null.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.elevation = 0f

        findViewById<ImageView>(R.id.twitter_button).setOnClickListener {
            openBrowser(TWITTER_URL)
        }

        findViewById<ImageView>(R.id.instagram_button).setOnClickListener {
            openBrowser(INSTAGRAM_URL)
        }

        findViewById<ImageView>(R.id.facebook_button).setOnClickListener {
            openBrowser(FACEBOOK_URL)
        }

        val privacyPolicyText = SpannableString(getString(R.string.privacy_policy))
        // The span runs from 0 to the full length, so the whole label is underlined.
        privacyPolicyText.setSpan(
            UnderlineSpan(),
            0,
            privacyPolicyText.length,
            0
        )

        findViewById<TextView>(R.id.private_policy_button)
            .apply {
                text = privacyPolicyText
            }

        findViewById<TextView>(R.id.private_policy_button)
            .setOnClickListener {
                openBrowser(POLICY_POLICY_URL)
            }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true reports the up press as handled after the back behaviour runs.
        onBackPressed()
        return true
    }

    private fun openBrowser(url: String) {
        // startActivity throws ActivityNotFoundException if no installed app can handle the URL.
        Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse(url))
            .run { startActivity(this) }
    }

}
