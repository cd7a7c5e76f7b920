/*
 * Shows an animated loading image while an evlatec id is requested, then opens the tutorial or the
 * main screen and finishes. onCreate navigates at once when an id is already stored. Otherwise
 * onResume starts the animation and asks SplashPresenter for an id, which reports back through
 * evlatecIdGenerated or errorGeneratingEvlatecId. Both callbacks choose the next screen by the
 * tutorial flag, and only the success path stores the id first.
 */
package com.obtatix.evlatec.splash

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.evlatec.analytics.EvlatecAnalytics
import com.obtatix.evlatec.R
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.tutorial.TutorialActivity
import com.obtatix.evlatec.utilities.DisposableManager

class SplashActivity : AppCompatActivity(), ISplashActivity {

    private lateinit var busImageView: ImageView
    private lateinit var presenter: ISplashPresenter
    private lateinit var userPreferences: UserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        busImageView = findViewById(R.id.loading_image_view)
        // startLoading and stopLoading cast this background to AnimationDrawable, so the drawable
        // must be an animation-list.
        busImageView.setBackgroundResource(R.drawable.loading_gif)
        presenter = SplashPresenter(this, this)
        userPreferences = UserPreferences(this)
        EvlatecAnalytics.createAnalyticsInstance(this)
        // finish() called from within onCreate skips onResume, so a stored id means no new request
        // is made.
        if(userPreferences.getEvlatecId().isNotEmpty())
        {
            if (userPreferences.getTutorial()) {
                showTutorial()
            } else {
                showMainActivity()
            }
        }

    }

    private fun showTutorial() {
        startActivity(TutorialActivity.newIntent(this))
        finish()
    }

    private fun showMainActivity() {
        startActivity(MainActivity.newIntent(this))
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Every resume restarts the animation and sends a fresh request.
        startLoading()
        presenter.generateEvlatecId()
    }

    override fun onPause() {
        super.onPause()
        stopLoading()
        DisposableManager.dispose()
    }

    fun startLoading() {
        (busImageView.background as AnimationDrawable).start()
    }

    fun stopLoading() {
        (busImageView.background as AnimationDrawable).stop()
    }

    override fun evlatecIdGenerated(evlatecId: String) {
        Log.i("PROFILING_API", "Evlatec Id generated" + evlatecId)
        // The id is saved before navigating, so the next launch takes the early path in onCreate.
        userPreferences.setEvlatecId(evlatecId)
        if (userPreferences.getTutorial()) {
            showTutorial()
        } else {
            showMainActivity()
        }
    }

    /**
     * A failed request still moves on, but nothing is stored, so the next launch requests an id
     * again.
     */
    override fun errorGeneratingEvlatecId() {
        Log.i("PROFILING_API", "error generating Evlatec Id")
        if (userPreferences.getTutorial()) {
            showTutorial()
        } else {
            showMainActivity()
        }
    }
}
