/*
 * Exercises the route search screen through Robolectric. The origin and destination are filled
 * from the device location, from typed geocoder results, from points chosen on a separate map
 * activity, or from a marker passed in, and then searched against the test server. Tests read the
 * place list's rows, the map's markers and polylines, the routes pager and the stored analytics
 * hits, and they count server requests against baselines taken just before each action. Each test
 * first saves a city and grants location permission, and afterwards every resumed activity is
 * paused. Helpers locate the list, its rows and the route map fragment.
 */
package com.obtatix.evlatec.searchroute

import com.obtatix.evlatec.saveCity
import com.obtatix.evlatec.until
import com.obtatix.evlatec.address
import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.viewpager.widget.ViewPager
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.manager.HitManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.obtatix.evlatec.R
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.busroutedetail.BusRouteDetailActivity
import com.obtatix.evlatec.busroutedetail.ROUTE_ID
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.host.HostGeocoder
import com.obtatix.evlatec.host.launch
import com.obtatix.evlatec.locationmap.LocationFromMapActivity
import com.obtatix.evlatec.searchroute.markerlist.MarkerListManager
import com.obtatix.evlatec.searchroute.markermap.MarkerMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import com.obtatix.evlatec.openRealms
import com.obtatix.evlatec.locationmap.MARKER_FROM_MAP
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchRouteActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer.server
    /**
     * A getter, so the system service is looked up on each use.
     */
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun cityOneAndLocationPermission() {
        saveCity()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** The map polls the buses in real time while resumed; pausing stops it before the next test counts requests. */
    @After
    fun pauseScreens() {
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
            .forEach { InstrumentationRegistry.getInstrumentation().callActivityOnPause(it) }
    }

    @Test
    fun searchFromMyLocationToATypedAddress() {
        // Typing "Juár" should list only the first address; the second is asserted absent.
        HostGeocoder.addresses = listOf(address("Av. Juárez 1450, Centro", lat = 20.6700, lng = -103.3503),
            address("Av. Juárez 20, Tlaquepaque", lat = 20.6300, lng = -103.3503))
        // The last known fix is set before launch so the origin can be filled as "Mi ubicación".
        deviceAt(20.6535, -103.3496)
        // As the map's search field starts it.
        val screen = launch(SearchRouteActivity.newIntent(app).putExtra(USER_LOCATION, LatLng(20.6535, -103.3496)))
        val origin = screen.findViewById<EditText>(R.id.starter_mark_edit_text)
        val destination = screen.findViewById<EditText>(R.id.end_mark_edit_text)
        // With USER_LOCATION given, the origin is prefilled and focus moves to the destination;
        // the list ends with the choose-on-map row.
        until { origin.text.toString() == "Mi ubicación" && destination.hasFocus() }
        assertEquals("Elegir en el mapa", rows(screen).last())
        // A live fix delivered to location listeners is what puts "Mi ubicación" at the top of the
        // list.
        shadowOf(locationManager).simulateLocation(location(20.6535, -103.3496))
        until { rows(screen).first() == "Mi ubicación" }

        destination.setText("Juár")
        until { rows(screen).contains("Av. Juárez 1450, Centro\n") }
        assertFalse(rows(screen).contains("Av. Juárez 20, Tlaquepaque\n"))
        // Picking the row fills the destination and places two markers, titled with the origin and
        // destination texts in that order.
        row(screen, "Av. Juárez 1450, Centro\n").performClick()
        idle()
        assertEquals("Av. Juárez 1450, Centro\n", destination.text.toString())
        assertEquals(listOf("Mi ubicación", "Av. Juárez 1450, Centro\n"), map(screen).markers.map { it.title })

        // Baselines, so only requests made after the search click are counted.
        val searches = server.received.count { it == "POST /transit/search" }
        val polls = server.received.count { it == "POST /transit/buses" }
        screen.findViewById<Button>(R.id.search_route_button).performClick()
        val pager = screen.findViewById<ViewPager>(R.id.routes_view_pager)
        // A single-leg trip gives one page, with the B-leg container hidden.
        until { pager.visibility == View.VISIBLE && pager.childCount == 1 }
        assertEquals(searches + 1, server.received.count { it == "POST /transit/search" })
        val page = pager.getChildAt(0)
        assertEquals("Ruta 101 Av. Juárez", page.findViewById<TextView>(R.id.route_found_name_A_text_view).text.toString())
        assertEquals("12 min", page.findViewById<TextView>(R.id.route_found_frequency_A_text_view).text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.bus_type_B_container).visibility)
        // The searched destination becomes the newest history record.
        assertEquals("Av. Juárez 1450, Centro\n", MarkerListManager(app).lastFiveHistoryRecords()[0].name)
        // The search must close every Realm instance it opened.
        assertEquals("Realm handles left open", 0, openRealms())

        // The route on the map: its line, its boarding and alighting stops, then buses of leg A.
        until { map(screen).polylines.size == 1 }
        assertTrue(map(screen).markers.map { it.title }.containsAll(listOf("Central Sur", "Juárez y Morelos")))
        // Bus polling for leg A is expected to send a new request beyond the baseline taken before
        // the search.
        until(5000) { server.received.count { it == "POST /transit/buses" } > polls }
        val hits = HitManager(app).getHits()
        // The search hit joins origin and destination as lat,lng pairs with a slash. Coordinates
        // print as doubles, so 20.6700 becomes 20.67.
        assertTrue(hits.any { it.action == Actions.SEARCH && it.value == "20.6535,-103.3496/20.67,-103.3503" })
        // Showing the first page records a swipe hit for route 101.
        assertTrue(hits.any { it.action == Actions.SWIPE && it.value == "101/101" })

        page.findViewById<View>(R.id.bus_type_A_container).performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(BusRouteDetailActivity::class.java.name, detail.component!!.className)
        // ROUTE_ID carries the route number; 0 is read when the extra is missing.
        assertEquals(101, detail.getIntExtra(ROUTE_ID, 0))
    }

    @Test
    fun pointsChosenOnTheMapGiveATripWithATransfer() {
        // Geocoder results for the two points chosen below; each field is expected to show its
        // matching address with a trailing newline.
        HostGeocoder.addresses = listOf(address("Calle Olmos 100", lat = 20.6605, lng = -103.3620),
            address("Av. Juárez 2000", lat = 20.6760, lng = -103.3400))
        val screen = launch(SearchRouteActivity.newIntent(app))
        idle()
        chooseOnTheMap(screen, "Origen: elige en el mapa", R.drawable.ic_start, LatLng(20.6605, -103.3620))
        assertEquals("Calle Olmos 100\n", screen.findViewById<EditText>(R.id.starter_mark_edit_text).text.toString())
        chooseOnTheMap(screen, "Destino: elige en el mapa", R.drawable.ic_end, LatLng(20.6760, -103.3400))
        assertEquals("Av. Juárez 2000\n", screen.findViewById<EditText>(R.id.end_mark_edit_text).text.toString())

        screen.findViewById<Button>(R.id.search_route_button).performClick()
        val pager = screen.findViewById<ViewPager>(R.id.routes_view_pager)
        // A trip with a transfer gives one page with two named legs and two polylines on the map.
        until { pager.childCount == 1 && map(screen).polylines.size == 2 }
        val page = pager.getChildAt(0)
        assertEquals("Ruta 102 Calz. Independencia", page.findViewById<TextView>(R.id.route_found_name_A_text_view).text.toString())
        assertEquals("Ruta 101 Av. Juárez", page.findViewById<TextView>(R.id.route_found_name_B_text_view).text.toString())
        // Boarding, transfer (both ends) and alighting stops, and the walk between the legs.
        assertTrue(map(screen).markers.map { it.title }.containsAll(
            listOf("Independencia y Olmos", "Independencia y Robles", "Juárez y Hidalgo", "Juárez y Allende")))
        // The walk between the transfer stops is requested from the directions endpoint, with
        // commas URL-encoded as %2C.
        until(5000) { server.received.any { it.startsWith("GET /route/directions?origin=20.66%2C-103.3508&destination=20.6594%2C-103.35") } }
        page.findViewById<View>(R.id.bus_type_B_container).performClick()
        assertEquals(101, shadowOf(screen).nextStartedActivity.getIntExtra(ROUTE_ID, 0))
    }

    @Test
    fun howToGetThereSwipesBetweenRoutesSwapsAndClears() {
        deviceAt(20.6600, -103.3650)
        // As a marker's "how to get there" starts it.
        val place = MarkerViewModel("Cancha Los Olmos", "Calle Olmos 80", LatLng(20.6650, -103.3700), MarkerType.PLACE)
        // HOW_TO_GET_TO fills the destination with the place and the origin with "Mi ubicación"
        // from the last known fix, giving two markers.
        val screen = launch(SearchRouteActivity.newIntent(app).putExtra(HOW_TO_GET_TO, place))
        val origin = screen.findViewById<EditText>(R.id.starter_mark_edit_text)
        val destination = screen.findViewById<EditText>(R.id.end_mark_edit_text)
        until { map(screen).markers.size == 2 }
        assertEquals(listOf("Mi ubicación", "Cancha Los Olmos"), listOf(origin.text.toString(), destination.text.toString()))

        screen.findViewById<Button>(R.id.search_route_button).performClick()
        val pager = screen.findViewById<ViewPager>(R.id.routes_view_pager)
        val message = screen.findViewById<TextView>(R.id.message_text_view)
        // Two routes give two pages; the first route has no GPS, so the message says so instead of
        // searching for buses.
        until { pager.childCount == 2 && message.text.isNotEmpty() }
        assertEquals("Ruta 103 Periférico Poniente", pager.getChildAt(0).findViewById<TextView>(R.id.route_found_name_A_text_view).text.toString())
        assertEquals("Esta ruta no tiene GPS", message.text.toString())
        // false skips the scroll animation so the page changes at once.
        pager.setCurrentItem(1, false)
        until { message.text.toString() == "Buscando camiones…" }
        val swipes = HitManager(app).getHits().filter { it.action == Actions.SWIPE }.map { it.value }
        // Each shown page records a swipe hit: first route 103 on display, then 102 after the
        // swipe.
        assertEquals(listOf("103/103", "102/102"), swipes.takeLast(2))

        // Swapping exchanges the texts, hides the previous results and reorders the markers to
        // match.
        screen.findViewById<View>(R.id.change_image_button).performClick()
        idle()
        assertEquals(listOf("Cancha Los Olmos", "Mi ubicación"), listOf(origin.text.toString(), destination.text.toString()))
        assertEquals(View.GONE, pager.visibility)
        assertEquals(listOf("Cancha Los Olmos", "Mi ubicación"), map(screen).markers.map { it.title })

        // Clearing the origin empties it, focuses it and shows the place list ending with the
        // choose-on-map row.
        screen.findViewById<View>(R.id.clear_starter_mark_button).performClick()
        idle()
        assertEquals("", origin.text.toString())
        assertTrue(origin.hasFocus())
        assertEquals("Elegir en el mapa", rows(screen).last())
        // Swapping with an empty origin moves "Mi ubicación" back to the origin and leaves the
        // destination empty.
        screen.findViewById<View>(R.id.change_image_button).performClick()
        assertEquals(listOf("Mi ubicación", ""), listOf(origin.text.toString(), destination.text.toString()))
    }

    @Test
    fun noRouteFoundSaysSo() {
        deviceAt(20.6850, -103.3400)
        val place = MarkerViewModel("Parque Lejano", "Av. Sur 10", LatLng(20.6450, -103.3300), MarkerType.PLACE)
        val screen = launch(SearchRouteActivity.newIntent(app).putExtra(HOW_TO_GET_TO, place))
        until { map(screen).markers.size == 2 }
        val searches = server.received.count { it == "POST /transit/search" }
        screen.findViewById<Button>(R.id.search_route_button).performClick()
        // Waits both for the new search request and for a toast, so the toast checked cannot
        // predate the click.
        until { server.received.count { it == "POST /transit/search" } > searches && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No se encontraron rutas", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.routes_view_pager).visibility)
        // A search with no result adds no history record.
        assertFalse(MarkerListManager(app).lastFiveHistoryRecords().any { it.name == "Parque Lejano" })
    }

    @Test
    fun aTapBeforeTheMapIsReadyIsIgnored() {
        HostGeocoder.addresses = listOf(address("Calle Olmos 100", lat = 20.6605, lng = -103.3620))
        // Only created, not started or resumed, so the map is still null at the first click.
        val controller = Robolectric.buildActivity(LocationFromMapActivity::class.java).create()
        val chooser = controller.get()
        assertNull(chooser.googleMap)
        val use = chooser.findViewById<Button>(R.id.use_this_location_button)
        use.performClick()
        // With no map the click is ignored and no address task is started.
        assertNull(chooser.addressAsycnTask)
        controller.start().resume()
        idle()
        use.performClick()
        // After resume, the same click reverse-geocodes the camera position and finishes with that
        // address as the result.
        until { chooser.isFinishing }
        assertEquals("Calle Olmos 100\n", (shadowOf(chooser).resultIntent.getSerializableExtra(MARKER_FROM_MAP) as MarkerViewModel).name)
    }

    /**
     * Opens the chooser from the list row and, since the for-result request is only recorded,
     * launches it by hand. After checking its title and marker icon, it centres the camera on the
     * point at zoom 17, confirms, and feeds the chooser's result code and intent back to the
     * screen.
     */
    private fun chooseOnTheMap(screen: Activity, title: String, icon: Int, point: LatLng) {
        row(screen, "Elegir en el mapa").performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        val chooser = launch(request.intent) as AppCompatActivity
        idle()
        assertEquals(LocationFromMapActivity::class.java.name, request.intent.component!!.className)
        assertEquals(title, chooser.supportActionBar!!.title.toString())
        assertEquals(icon, shadowOf(chooser.findViewById<ImageView>(R.id.marker_image).drawable).createdFromResId)
        val map = (chooser.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 17f))
        chooser.findViewById<Button>(R.id.use_this_location_button).performClick()
        until { chooser.isFinishing }
        shadowOf(screen).receiveResult(request.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        idle()
    }

    /**
     * Sets only the last known fix; unlike simulateLocation, it does not notify location
     * listeners.
     */
    private fun deviceAt(latitude: Double, longitude: Double) =
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude))

    /**
     * A GPS fix at the given point, stamped with the current time.
     */
    private fun location(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    /**
     * The recycler view of places; getChildAt reads only its laid-out rows.
     */
    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.recycler_view)

    /** The visible texts of the place list's rows ("" for the header and bottom rows). */
    private fun rows(screen: Activity): List<String> = list(screen).let { list ->
        (0 until list.childCount).map { i ->
            list.getChildAt(i).findViewById<TextView?>(R.id.marker_name_text_view)
                ?.takeIf { it.visibility == View.VISIBLE }?.text?.toString() ?: ""
        }
    }

    /**
     * The text must be among rows(), and its index there is used as the child position, so both
     * count the same children.
     */
    private fun row(screen: Activity, text: String): View =
        list(screen).getChildAt(rows(screen).indexOf(text)).findViewById(R.id.marker_container)

    private fun map(screen: Activity): GoogleMap {
        // The route map is found by its fragment tag, and its inner SupportMapFragment by the map
        // id.
        val fragment = (screen as AppCompatActivity).supportFragmentManager.findFragmentByTag("Mapa de la ruta") as MarkerMapFragment
        return (fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap
    }

    /**
     * Runs every task already queued on the main looper, without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
