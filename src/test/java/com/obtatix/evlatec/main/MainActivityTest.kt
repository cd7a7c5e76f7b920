/*
 * Drives the main screen through Robolectric against a shared test server whose request log the
 * tests count. Each test starts with a saved city and location permission, launches the activity,
 * then waits with until for server requests, dialogs or map markers before asserting. The
 * navigation test swaps fragments in the main container and checks which items start other
 * activities instead. The update test compares a launch with the real version against one with a
 * lowered version. The voice test holds the geocoder on a latch so the loading dialog can be
 * inspected mid-search, then releases it and checks the resulting marker and its detail panel.
 */
package com.obtatix.evlatec.main

import com.obtatix.evlatec.saveCity
import com.obtatix.evlatec.until
import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obtatix.evlatec.R
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.address
import com.obtatix.evlatec.about.AboutActivity
import com.obtatix.evlatec.busroutes.BusRoutesFragment
import com.obtatix.evlatec.cities.CitiesListActivity
import com.obtatix.evlatec.evlatec.EvlatecFragment
import com.obtatix.evlatec.host.HostGeocoder
import com.obtatix.evlatec.host.launch
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its received list holds each request as a "METHOD path?query" string and may already contain
     * requests from earlier tests, so the tests compare counts against a baseline taken just
     * before an action rather than against absolute numbers.
     */
    private val server = TestServer.server

    @Before
    fun cityAndLocation() {
        saveCity()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Shown dialogs include ones already dismissed, so isShowing is checked; a loading dialog is
     * recognised only by holding the bus image view.
     */
    private fun loadingDialogs() =
        ShadowDialog.getShownDialogs().filter { it.isShowing && it.findViewById<View>(R.id.image_view_bus) != null }

    /**
     * Null when no alert dialog with the update title is showing, and also when more than one is,
     * because singleOrNull does not pick among several matches.
     */
    private fun updateDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .singleOrNull { it.isShowing && it.findViewById<TextView>(R.id.alertTitle)?.text == app.getString(R.string.main_update_title) }

    @Test
    fun navigationOpensTheMapTheRoutesTheCityListAndAbout() {
        val main = launch(MainActivity.newIntent(app)) as MainActivity
        val navigation = main.findViewById<BottomNavigationView>(R.id.main_navigation)
        // Queried again on each call because clicking navigation items replaces the fragment in
        // the container.
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.main_container)
        // Runs pending main-looper work so the first fragment transaction has been committed
        // before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is EvlatecFragment)

        // Baseline count: only a routes request made after the click can end the wait below.
        val routeLists = server.received.count { it == "GET /transit/routes?cityId=1" }
        main.findViewById<View>(R.id.main_routes).performClick()
        until { server.received.count { it == "GET /transit/routes?cityId=1" } > routeLists }
        assertTrue(shown() is BusRoutesFragment)
        assertEquals(R.id.main_routes, navigation.selectedItemId)

        // City list and about start separate activities, so the selected item must stay on routes
        // after each click.
        for ((item, screen) in listOf(R.id.main_city to CitiesListActivity::class, R.id.main_about to AboutActivity::class)) {
            main.findViewById<View>(item).performClick()
            assertEquals(screen.java.name, shadowOf(main).nextStartedActivity.component!!.className)
            assertEquals(R.id.main_routes, navigation.selectedItemId)
        }

        main.findViewById<View>(R.id.evlatec).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is EvlatecFragment)
        assertEquals(R.id.evlatec, navigation.selectedItemId)
    }

    @Test
    fun updatePromptShowsOnlyWhenTheServerSaysTheVersionIsOutdated() {
        fun versionChecks() = server.received.count { it == "POST /transit/version" }
        val before = versionChecks()
        launch(MainActivity.newIntent(app))
        // One new version check per launch is expected. The one-second wall-clock wait that
        // follows leaves time for a prompt that would arrive late, so the null check after it is
        // meaningful.
        until { versionChecks() == before + 1 }
        val end = System.currentTimeMillis() + 1000
        until { System.currentTimeMillis() > end }
        assertNull(updateDialog())

        // Lowering the installed version name to 0.9 is what makes the same check end in the
        // update prompt.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9"
        val main = launch(MainActivity.newIntent(app))
        until { updateDialog() != null }
        val dialog = updateDialog()!!
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("id=${app.packageName}"))
    }

    @Test
    fun spokenAddressInsideTheCityBecomesAMarkerWithItsDetailWhileTheLoadingDialogRuns() {
        // Two geocoder results; only the one at 20.66,-103.35 should become a marker, and the
        // later check that no marker sits at latitude 25.66 confirms the other is dropped.
        HostGeocoder.addresses = listOf(
            address("Av. Juárez 100, San Cristóbal del Valle", lat = 25.66, lng = -100.3),
            address("Av. Juárez 100, Villa Alameda", lat = 20.66, lng = -103.35))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = launch(MainActivity.newIntent(app)) as MainActivity
        val map = main.supportFragmentManager.findFragmentById(R.id.main_container)!!
            .childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Waits for the startup markers and for any startup loading dialog to close, so the
        // single() below can only find the dialog opened by the voice search.
        until { map.googleMap.markers.isNotEmpty() && loadingDialogs().isEmpty() }

        main.findViewById<View>(R.id.evlatec_button).performClick()
        // Advances the main looper clock by 100 ms so delayed work that opens the voice fragment
        // and recognizer has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertTrue(recognizer.lastRecognizerIntent != null)
        val voice = main.supportFragmentManager.findFragmentByTag("voice_recognition")!!

        // A fresh latch: the geocoder lookup stays blocked until countDown, which keeps the
        // loading dialog up while it is inspected.
        HostGeocoder.gate = CountDownLatch(1)
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Juárez 100", "Hidalgo"))
        })
        shadowOf(Looper.getMainLooper()).idle()
        // Delivering results removes the voice fragment before the search completes.
        assertFalse(voice.isAdded)
        val loading: Dialog = loadingDialogs().single()
        assertTrue((loading.findViewById<ImageView>(R.id.image_view_bus).background as AnimationDrawable).isRunning)

        HostGeocoder.gate.countDown()
        until { map.googleMap.markers.any { it.position.latitude == 20.66 && it.position.longitude == -103.35 } }
        assertFalse(loading.isShowing)
        assertTrue(map.googleMap.markers.none { it.position.latitude == 25.66 })
        // The detail text keeps the trailing newline that the address formatting adds.
        assertEquals("Av. Juárez 100, Villa Alameda\n", main.findViewById<TextView>(R.id.marker_address_text_view).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.marker_detail_layout).visibility)
    }
}
