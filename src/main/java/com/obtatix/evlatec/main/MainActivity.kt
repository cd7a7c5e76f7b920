package com.obtatix.evlatec.main

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obtatix.evlatec.R
import com.obtatix.evlatec.about.AboutActivity
import com.obtatix.evlatec.busroutes.BusRoutesFragment
import com.obtatix.evlatec.cities.CitiesListActivity
import com.obtatix.evlatec.evlatec.EvlatecFragment
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.voicerecognition.IVoiceRecognition
import com.obtatix.evlatec.voicerecognition.VoiceRecognitionFragment

private const val VOICE_TAG = "voice_recognition"

/**
 * Main screen: the city map or the city's bus routes, with a bottom navigation that also opens the
 * city choice and About. Without a saved city it sends the user to the city choice.
 */
class MainActivity : AppCompatActivity(), IMainView, IVoiceRecognition {

    private lateinit var presenter: IMainPresenter
    private lateinit var navigationView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userPreferences = UserPreferences(this)
        // The city screen opens this one again once a city is saved.
        if (userPreferences.getCityPreferences() == null) {
            startActivity(CitiesListActivity.newIntent(this))
            finish()
            return
        }
        setContentView(R.layout.activity_main)

        navigationView = findViewById(R.id.main_navigation)
        // Returning true marks the item; the city and About items open their own screens.
        navigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.evlatec -> {
                    showFragment(EvlatecFragment.newInstance())
                    true
                }
                R.id.main_routes -> {
                    showFragment(BusRoutesFragment.newInstance(userPreferences.getCityID()))
                    true
                }
                R.id.main_city -> {
                    startActivity(CitiesListActivity.newIntent(this))
                    false
                }
                else -> {
                    startActivity(AboutActivity.newIntent(this))
                    false
                }
            }
        }
        navigationView.setOnNavigationItemReselectedListener { }

        if (savedInstanceState == null) {
            showFragment(EvlatecFragment.newInstance())
        }

        presenter = MainPresenter(this, this)
        presenter.checkForANewVersion(packageManager.getPackageInfo(packageName, 0).versionName)
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, fragment)
            .commit()
    }

    fun setupToolbar(toolbar: Toolbar) {
        // Keeps the title the fragment gave its toolbar instead of the activity label.
        val title = toolbar.title
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
    }

    fun selectNavigationItem(itemId: Int) {
        navigationView.menu.findItem(itemId)?.isChecked = true
    }

    /**
     * Called when the server reports a newer version; update says whether the user may go on
     * without updating.
     */
    override fun requestUpdate(update: Boolean) {
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.main_update_title)
            .setMessage(R.string.main_update_message)
            .setCancelable(update)
            .setPositiveButton(R.string.main_update) { _, _ ->
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                )
            }
        if (update) {
            builder.setNegativeButton(R.string.main_later, null)
        }
        builder.show()
    }

    override fun startVoiceRecognition() {
        VoiceRecognitionFragment.newInstance().show(supportFragmentManager, VOICE_TAG)
    }

    /**
     * The recognised phrase is searched on the map when the map is showing.
     */
    override fun voiceResult(result: String) {
        (supportFragmentManager.findFragmentById(R.id.main_container) as? EvlatecFragment)
            ?.searchLocation(result)
    }

    companion object {
        fun newIntent(context: Context) = Intent(context, MainActivity::class.java)

        /**
         * A dialog with the loading animation, not shown yet; startLoading shows it.
         */
        fun createLoadingDialog(context: Context): Dialog {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_loading)
            dialog.setCancelable(false)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return dialog
        }

        fun startLoading(dialog: Dialog?) {
            if (dialog != null && !dialog.isShowing) {
                (dialog.findViewById<ImageView>(R.id.image_view_bus).background as AnimationDrawable).start()
                dialog.show()
            }
        }

        fun stopLoading(dialog: Dialog?) {
            if (dialog != null && dialog.isShowing) {
                (dialog.findViewById<ImageView>(R.id.image_view_bus).background as AnimationDrawable).stop()
                dialog.dismiss()
            }
        }
    }
}
