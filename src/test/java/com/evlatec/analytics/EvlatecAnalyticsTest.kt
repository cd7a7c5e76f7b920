/*
 * End-to-end Robolectric tests of the analytics library inside the app. A city chosen in the city
 * list is stored as a hit together with the last known GPS location. On the next app start that
 * hit is posted to the test server only when the network is unmetered. The shared TestServer keeps
 * every request and hit, so each test filters by its own evlatec id or compares counts taken
 * before and after. Helpers fake the active network's transport and pump the main looper while
 * polling, because the work finishes asynchronously.
 */
package com.evlatec.analytics

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.manager.HitManager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.cities.CitiesListActivity
import com.obtatix.evlatec.host.launch
import com.obtatix.evlatec.host.waitForNext
import com.obtatix.evlatec.session.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class EvlatecAnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer.server
    /**
     * Restarts the app through its launcher intent, as a user would; the !! fails at once if no
     * launcher activity is declared.
     */
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * Replaces the active network's capabilities with ones carrying only the given transport, so
     * the library sees either Wi-Fi or mobile data.
     */
    private fun network(transport: Int) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
    }

    /**
     * Hits from other tests stay on the shared server, so only the hits carrying this test's own
     * id are counted.
     */
    private fun hitsSentBy(evlatecId: String) = server.hits.filter { it["eid"].asString == evlatecId }

    /**
     * Polls done for up to millis, idling the main looper between checks so that posted callbacks
     * run. On timeout it returns silently and leaves the following assertions to fail.
     */
    private fun waitUntil(millis: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test
    fun cityHitIsStoredWithTheLocationAndSentAtStartOnWifi() {
        // Set before the hit is saved, so it becomes the eid that the hit is sent with.
        UserPreferences(app).setEvlatecId("analytics-wifi")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // This fixed location is the one expected later as lo, written as 19.43,-99.13.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 19.43; longitude = -99.13 })

        // The user picks the first city and presses done.
        val cities = launch(CitiesListActivity.newIntent(app))
        val list = cities.findViewById<RecyclerView>(R.id.recycler_view)
        // The adapter counts -1 until the cities arrive, so waiting for more than zero also waits
        // for the network call to finish.
        waitUntil { list.adapter!!.itemCount > 0 }
        // Robolectric does not lay out views by itself, so the list is measured and laid out here
        // to create its first child.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        list.getChildAt(0).findViewById<View>(R.id.city_name_text_view).performClick()
        cities.findViewById<View>(R.id.done_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Pressing done must have stored exactly one hit and not yet sent it.
        assertEquals(1, HitManager(app).getHits().size)

        // Next start on Wi-Fi: the job is scheduled and the stored hit goes out at once.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        waitForNext(launch(launcher))
        waitUntil { HitManager(app).getHits().isEmpty() }

        val city = server.data.cities[0].id.toString()
        val hit = hitsSentBy("analytics-wifi").single()
        // Keys are paired with values by position: category city, action submit, the city id as
        // both va and ct, the location, then the device id, the package name and the version.
        assertEquals(listOf("city", "submit", city, city, "19.43,-99.13", "robolectric-device-1", "com.obtatix.evlatec", "1.0"),
            listOf("ca", "ac", "va", "ct", "lo", "dei", "aid", "v").map { hit[it].asString })
        // dt must be a UTC ISO-8601 time with three digits of milliseconds and a Z suffix.
        assertTrue(hit["dt"].asString.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
        assertEquals(0, HitManager(app).getHits().size)
        // On Wi-Fi the app start leaves exactly one pending job, which needs charging and an
        // unmetered network.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals("com.evlatec.analytics.manager.HitsJob", job.service.className)
        assertTrue(job.isRequireCharging)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)
    }

    @Test
    fun startOnMobileDataAloneSendsNothing() {
        UserPreferences(app).setEvlatecId("analytics-mobile")
        HitManager.Builder(app).setCategory(Categories.CITY).setAction(Actions.SUBMIT).setEvlatecId("analytics-mobile").saveHit()
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Counted before the launch, because earlier tests' posts stay on the shared server.
        val posts = server.received.count { it == "POST /analytics/analytics" }

        waitForNext(launch(launcher))
        // A send would end well within this (about 1.5 s on a cold start of the run).
        waitUntil(4000) { HitManager(app).getHits().isEmpty() }

        // No new post reached the analytics endpoint, and the hit is still stored.
        assertEquals(posts, server.received.count { it == "POST /analytics/analytics" })
        assertEquals(1, HitManager(app).getHits().size)
    }
}
