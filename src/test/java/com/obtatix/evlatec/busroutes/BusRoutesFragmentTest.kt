/*
 * Tests the route list tab of the main screen, and its adapter, against the shared local server.
 * openRoutes stores an app id and city 1, opens the main screen and switches to the routes tab.
 * names lays the list out in a fixed box and reads the route names of the rows it attached. The
 * tests cover stored routes shown before the server's, search filtering, multi-selection, opening
 * a route detail with its analytics hit, failed requests, and the fare and frequency formats.
 */
package com.obtatix.evlatec.busroutes

import com.obtatix.evlatec.saveCity
import com.obtatix.evlatec.until
import com.obtatix.evlatec.openRealms
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.manager.HitManager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.busroutedetail.BusRouteDetailActivity
import com.obtatix.evlatec.busroutedetail.ROUTE_ID
import com.obtatix.evlatec.cities.BusRoutesManager
import com.obtatix.evlatec.host.launch
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.session.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BusRoutesFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun names(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Rows are read after a fixed 1080 by 4000 layout, so only the rows that fit in that
        // height are returned.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.route_name_text_view).text.toString() }
    }

    private fun openRoutes(): MainActivity {
        val prefs = UserPreferences(app)
        prefs.setEvlatecId("app-id")
        saveCity()
        val main = launch(MainActivity.newIntent(app)) as MainActivity
        main.findViewById<View>(R.id.main_routes).performClick()
        // Running the pending transaction makes the routes fragment's views available right after
        // the click.
        main.supportFragmentManager.executePendingTransactions()
        return main
    }

    /**
     * Builds a route with fixed hours, a fare of 9.5 and no stops; only the id and the name vary.
     */
    private fun route(id: Int, name: String) =
        BusRouteModel(id, name, "10", "30", "A", "B", "06:00", "22:00", 1, "", 9.5, "", null, null)

    @Test
    fun storedRoutesThenTheServersFilterSelectAndOpenOne() {
        val server = TestServer.server
        BusRoutesManager(app).saveBusRoutes(route(999, "Ruta 999 Vieja"))
        val main = openRoutes()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Before the server answers, only the stored route is shown.
        assertEquals(listOf("Ruta 999 Vieja"), names(list))

        until { names(list).size == 3 }
        val serverNames = server.data.city(1)!!.routes.map { it.name }.sorted()
        assertEquals(serverNames, names(list))
        // The server's three routes replace the stored one, both on screen (sorted by name) and in
        // storage.
        assertEquals(serverNames, BusRoutesManager(app).retrieveListOfBusRoutes().map { it.name })
        assertEquals("Realm handles left open", 0, openRealms())

        val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        item.expandActionView()
        val search = item.actionView as SearchView
        // An upper-case query with an accent still finds the one route whose name contains
        // "Juárez".
        search.setQuery("JUÁREZ", false)
        until { names(list).size == 1 }
        assertEquals(listOf("Ruta 101 Av. Juárez"), names(list))
        search.setQuery("", false)
        until { names(list).size == 3 }

        val done = main.findViewById<View>(R.id.done_button)
        // A long press on a row enters selection mode and shows the done button.
        list.getChildAt(1).performLongClick()
        assertEquals(View.VISIBLE, done.visibility)
        // Only the selected row takes the selection colour.
        fun colour(row: Int) = (list.getChildAt(row).findViewById<View>(R.id.bus_type_container).background as GradientDrawable).color!!.defaultColor
        assertEquals(listOf(R.color.colorBorderLine, R.color.colorAccent, R.color.colorBorderLine).map { app.getColor(it) }, (0..2).map { colour(it) })
        list.getChildAt(2).performClick()
        // Clicking row 2 selects it and clicking row 1 clears it, so one row stays selected and
        // done stays visible. The next click on row 2 leaves no row selected, and done hides after
        // the 400 ms idle.
        list.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, done.visibility)
        list.getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, done.visibility)
        // Drains every started activity and checks that none of the clicks in selection mode
        // opened the route detail.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }
        assertFalse(opened.contains(BusRouteDetailActivity::class.java.name))

        // Outside selection mode a click opens the detail for that row's route, which is id 101
        // here.
        list.getChildAt(0).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(BusRouteDetailActivity::class.java.name, next.component!!.className)
        assertEquals(101, next.getIntExtra(ROUTE_ID, 0))
        // The hit is written asynchronously, hence the wait. Its extras must include hasGPS set to
        // true.
        until { HitManager(app).getHits().any { it.category == Categories.ROUTES } }
        val hit = HitManager(app).getHits().single { it.category == Categories.ROUTES }
        assertEquals(Categories.ROUTES, hit.category)
        assertEquals(Actions.VIEW, hit.action)
        assertEquals("101", hit.value)
        assertTrue(hit.extras.toString(), hit.extras.toString().contains("\"hasGPS\":true"))
    }

    @Test
    fun aFailedRequestShowsTheEmptyText() {
        val server = TestServer.server
        // Failing is switched on before the screen opens, so the first request fails. The finally
        // block resets the shared server for other tests.
        server.failing = true
        try {
            val main = openRoutes()
            val empty = main.findViewById<View>(R.id.empty_text_view)
            until { empty.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, empty.visibility)
            assertEquals(0, main.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        } finally {
            server.failing = false
        }
    }

    @Test
    fun aFailedRequestKeepsTheStoredRoutes() {
        val server = TestServer.server
        BusRoutesManager(app).saveBusRoutes(route(999, "Ruta 999 Vieja"))
        server.failing = true
        try {
            fun requests() = server.received.count { it.startsWith("GET /transit/routes") }
            val before = requests()
            val main = openRoutes()
            // Waits until the routes request has been made, then idles ten rounds so its failure
            // is handled before the check.
            until { requests() > before }
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
            assertEquals(listOf("Ruta 999 Vieja"), names(main.findViewById(R.id.recycler_view)))
        } finally {
            server.failing = false
        }
    }

    @Test
    fun nameFilterIgnoresCaseAndMatchesAcrossSpacesAndEmptyTextShowsAll() {
        // The adapter is tested on its own, with a view whose callbacks do nothing.
        val adapter = BusRouteAdapter(app, object : IBusRoutesView {
            override fun loadBusRoutes(busRoutes: ArrayList<BusRouteViewModel>) {}
            override fun selectBusRoute(busRoute: BusRouteViewModel) {}
            override fun selectMultipleBusRoutes(busRoute: BusRouteViewModel) {}
        })
        adapter.setData(arrayListOf(BusRouteViewModel(route(1, "Ruta 101 Av. Juárez")),
            BusRouteViewModel(route(2, "  Exprés Centro ")), BusRouteViewModel(route(3, "Ruta 102"))))
        val parent = FrameLayout(app)
        // Runs the filter and waits for its listener on the main looper. It then binds each
        // remaining item into a fresh holder to read its trimmed name.
        fun shown(query: String): List<String> {
            var published = false
            adapter.filter.filter(query) { published = true }
            until { published }
            return (0 until adapter.itemCount).map {
                adapter.onCreateViewHolder(parent, 0).also { holder -> adapter.onBindViewHolder(holder, it) }
                    .nameTextView.text.toString().trim()
            }
        }
        assertEquals(listOf("Ruta 101 Av. Juárez"), shown("av. JUÁREZ"))
        // Spaces around a name don't stop a match: "  Exprés Centro " is found by "exprés centro".
        assertEquals(listOf("Exprés Centro"), shown("exprés centro"))
        // "ruta 10" matches both names that contain it, and the list keeps their order.
        assertEquals(listOf("Ruta 101 Av. Juárez", "Ruta 102"), shown("ruta 10"))
        assertEquals(emptyList<String>(), shown("ruta 103"))
        assertEquals(3, shown("").size)
    }

    @Test
    fun fareFormatAndAMissingFrequency() {
        val locale = Locale.getDefault()
        // Even with Germany as the default locale, which groups digits with dots, the fare comes
        // out as "$1,234.50", so the format does not follow the default locale. 1234567.891 is
        // rounded to ".89", and a null fare shows as "$0.00".
        Locale.setDefault(Locale.GERMANY)
        try {
            fun fare(value: Double?) = BusRouteViewModel(route(1, "R").copy(fare = value)).fareFormat
            assertEquals("$1,234.50", fare(1234.5))
            assertEquals("$1,234,567.89", fare(1234567.891))
            assertEquals("$0.50", fare(0.5))
            assertEquals("$0.00", fare(null))
        } finally {
            // Restores the default locale even when an assertion fails.
            Locale.setDefault(locale)
        }
        // A null frequency is shown as an empty string.
        assertEquals("", BusRouteViewModel(route(1, "R").copy(frequency = null)).frequency)
    }
}
