/*
 * Tests the city list against the shared local server. They check that the main screen sends a
 * user with no saved city to the list and that the rows, progress and empty text follow the
 * server's answer. They also check that choosing a city replaces the stored city and clears its
 * data. The tests follow the started intents from one screen to the next.
 */
package com.obtatix.evlatec.cities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.manager.HitManager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.evlatec.EvlatecManager
import com.obtatix.evlatec.host.launch
import com.obtatix.evlatec.host.waitForNext
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.saveCity
import com.obtatix.evlatec.until
import com.obtatix.evlatec.session.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class CitiesListActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer.server

    @Test
    fun withNoCityTheMainScreenOpensTheListAndDoneSavesTheTappedCityInPlaceOfTheOldOne() {
        // With no saved city, the next activity the main screen starts is the city list.
        val next = waitForNext(launch(MainActivity.newIntent(app)))
        assertEquals(CitiesListActivity::class.java.name, next!!.component!!.className)
        val cities = launch(next)
        val list = cities.findViewById<RecyclerView>(R.id.recycler_view)
        until { list.childCount == server.data.cities.size }
        fun row(i: Int) = list.getChildAt(i) as CheckedTextView
        // Rows show the server's "nombreCiudad" values, in the server's order.
        assertEquals(server.data.cities.map { it.json["nombreCiudad"].asString }, (0 until list.childCount).map { row(it).text })
        assertEquals(View.GONE, cities.findViewById<View>(R.id.done_button).visibility)

        // The user had city 1 with its routes, places and companies stored.
        saveCity()
        // Stores companies, places and routes for city 1 so the test can check that choosing
        // another city clears them.
        EvlatecManager(app).retrieveListOfCompanies(1).blockingFirst()
        EvlatecManager(app).retrieveListOfPlaces(1).blockingFirst()
        BusRoutesManager(app).retrieveListOfBusRoutes(1).blockingFirst()
        assertTrue(BusRoutesManager(app).retrieveListOfBusRoutes().isNotEmpty())

        // Rows are single choice: checking row 1 unchecks row 0.
        row(0).performClick()
        until { row(0).isChecked }
        row(1).performClick()
        until { row(1).isChecked }
        assertEquals(listOf(false, true), (0 until list.childCount).map { row(it).isChecked })
        assertEquals(View.VISIBLE, cities.findViewById<View>(R.id.done_button).visibility)
        cities.findViewById<View>(R.id.done_button).performClick()

        val main = waitForNext(cities)!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The main screen restarts in a new, cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        val chosen = server.data.cities[1].id
        assertEquals(chosen, UserPreferences(app).getCityPreferences()!!.id)
        assertEquals(chosen, UserPreferences(app).getCityID())
        // Choosing a different city empties the stored routes, places and companies.
        assertTrue(BusRoutesManager(app).retrieveListOfBusRoutes().isEmpty())
        assertTrue(EvlatecManager(app).retrieveListOfPlaces().isEmpty())
        assertTrue(EvlatecManager(app).retrieveListOfCompanies().isEmpty())
        val hit = HitManager(app).getHits().single { it.category == Categories.CITY }
        // One analytics hit records the chosen city id as both its value and its city.
        assertEquals(listOf(Categories.CITY, Actions.SUBMIT, "$chosen", "$chosen"), listOf(hit.category, hit.action, hit.value, hit.city))
    }

    @Test
    fun whileTheAnswerIsPendingTheListShowsItsProgressThenItsRows() {
        val answer = CountDownLatch(1)
        // Holds the server's answers on the latch, so the screen can be checked while its request
        // is still pending.
        server.gate = answer
        val shown = { screen: Activity -> listOf(R.id.loading_progress_bar, R.id.empty_text_view).map { screen.findViewById<View>(it).visibility } }
        val cities = try {
            launch(CitiesListActivity.newIntent(app)).also { assertEquals(listOf(View.VISIBLE, View.GONE), shown(it)) }
        } finally {
            // The gate is removed before the latch is released, and both steps sit in finally, so
            // a failed assertion never leaves the server blocked.
            server.gate = null
            answer.countDown()
        }
        until { cities.findViewById<RecyclerView>(R.id.recycler_view).childCount == server.data.cities.size }
        // Once the rows have arrived, neither the progress nor the empty text shows.
        assertEquals(listOf(View.GONE, View.GONE), shown(cities))
    }

    @Test
    fun aFailedCallShowsTheEmptyText() {
        // The finally block resets the shared server's failure flag.
        server.failing = true
        try {
            val cities = launch(CitiesListActivity.newIntent(app))
            until { cities.findViewById<View>(R.id.empty_text_view).visibility == View.VISIBLE }
            assertEquals(0, cities.findViewById<RecyclerView>(R.id.recycler_view).childCount)
        } finally {
            server.failing = false
        }
    }
}
