/*
 * Shows the tutorial pages in a swipeable ViewPager with a dot indicator. The pages come from
 * TutorialPresenter and are handed to TutorialAdapter. The skip button calls startMainActivity,
 * which stores the tutorial flag in UserPreferences, opens MainActivity and closes this screen.
 * When the pager reaches the last page, the skip button's label switches to the finish text.
 */
package com.obtatix.evlatec.tutorial

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.obtatix.evlatec.R
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.session.UserPreferences
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

class TutorialActivity : AppCompatActivity() {

    private lateinit var userPreferences: UserPreferences
    private lateinit var presenter: ITutorialPresenter
    private lateinit var viewPager: ViewPager
    private lateinit var adapter: TutorialAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        viewPager = findViewById(R.id.tutorial_view_pager)
        val indicator = findViewById<WormDotsIndicator>(R.id.worm_dots_indicator)

        userPreferences = UserPreferences(this)
        presenter = TutorialPresenter(this)
        val tutorial = presenter.prepareTutorials()

        adapter = TutorialAdapter(supportFragmentManager, tutorial)

        viewPager.adapter = adapter
        indicator.setViewPager(viewPager)

        findViewById<Button>(R.id.skip_button).setOnClickListener {
            startMainActivity()
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // adapter.count is fixed at 3, so this matches position 2. The position passed
                // here is the leftmost page on screen, so the check holds once the final page is
                // fully shown.
                if (position == adapter.count - 1) {
                    val button = findViewById<Button>(R.id.skip_button)
                    button.text = getString(R.string.finish_tutorial)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {}
        })
    }

    fun startMainActivity() {
        // Writes false to the tutorial flag before leaving this screen.
        userPreferences.setTutorial(false)
        startActivity(MainActivity.newIntent(this))
        // finish() takes this activity off the back stack, so pressing back in MainActivity does
        // not return to the tutorial.
        finish()
    }

    companion object {
        fun newIntent(context: Context) = Intent(context, TutorialActivity::class.java)
    }
}
