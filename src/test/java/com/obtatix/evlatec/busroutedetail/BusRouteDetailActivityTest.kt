/*
 * Drives the route detail screen under Robolectric against the shared local server. RxJava 2 io
 * work is parked in a list and RxJava 1 intervals run on a test scheduler, so each test chooses
 * when the route requests answer and when the bus poll ticks. start saves a city, grants fine
 * location, opens the screen, can place the device and installs both hooks. release lets the
 * parked requests run on a worker thread and waits for the route to be drawn on the map. reset in
 * @After puts the Rx hooks and the server clock back, because the server object is shared by every
 * test class.
 */
package com.obtatix.evlatec.busroutedetail

import com.obtatix.evlatec.saveCity
import com.obtatix.evlatec.until
import com.obtatix.evlatec.openRealms
import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.obtatix.evlatec.R
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.busroutedetail.information.BusStopModel
import com.obtatix.evlatec.busroutedetail.map.RouteMapFragment
import com.obtatix.evlatec.busroutes.BusRouteModel
import com.obtatix.evlatec.cities.BusRoutesManager
import com.obtatix.evlatec.evlatec.EvlatecManager
import com.obtatix.evlatec.searchroute.markermap.BusModel
import com.obtatix.evlatec.searchroute.markermap.BusViewModel
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BusRouteDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer.server
    /** Drives the RxJava 1 interval of the bus polling. */
    private val clock = TestScheduler()
    /** Requests made while the screen opens wait here, so the test decides when answers come. */
    private val held = ArrayList<Runnable>()
    /**
     * Volatile because the io handler reads it on whichever thread schedules work, while the test
     * thread writes it in release and in the failure test.
     */
    @Volatile private var holding = true

    @After
    fun reset() {
        // Undoes the computation and io hooks installed in start, so later tests get the real
        // schedulers.
        RxJavaHooks.reset()
        RxJavaPlugins.reset()
        server.clock = { System.currentTimeMillis() }
    }

    private fun start(cityId: Int, routeId: Int, at: LatLng?): ActivityController<BusRouteDetailActivity> {
        RxJavaHooks.setOnComputationScheduler { clock }
        // While holding, every io scheduler becomes an executor that only appends its task to
        // held, so nothing reaches the server. Once holding is false, the real io scheduler is
        // returned unchanged.
        RxJavaPlugins.setIoSchedulerHandler { io -> if (holding) Schedulers.from { held.add(it) } else io }
        // The server reads time 0 here, which lets the first test compare the drawn buses with
        // server.data.buses(route, 0L).
        server.clock = { 0L }
        saveCity(cityId)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val route = server.data.route(routeId.toLong())!!
        val controller = Robolectric.buildActivity(BusRouteDetailActivity::class.java,
            BusRouteDetailActivity.newIntent(app, routeId, route.name, "")).setup()
        // With a null position the location manager is left alone.
        if (at != null) {
            val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = at.latitude; longitude = at.longitude; time = 1 })
        }
        // Idles so the main-thread work of setup and of the simulated location has run before the
        // test reads any views.
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /** Lets the held requests go, one after the other, and waits for the route on the map. */
    private fun release(activity: BusRouteDetailActivity): GoogleMap {
        holding = false
        // Copies the list so the worker iterates a snapshot. Requests scheduled after holding
        // turns false go to the real io scheduler instead of this list.
        val requests = ArrayList(held)
        // The held requests run one after another on a single thread, so the screen gets its
        // answers in the order the requests were made.
        Thread { requests.forEach { it.run() } }.start()
        val map = mapFragment(activity).childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The first polyline only appears once the route detail answer has reached the map.
        until { map.googleMap.polylines.isNotEmpty() }
        return map.googleMap
    }

    private fun mapFragment(activity: BusRouteDetailActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.route_map) as RouteMapFragment

    /**
     * Counts the received request lines that end in "/buses", whatever their method, so each poll
     * tick can be counted.
     */
    private fun busRequests() = server.received.count { it.endsWith("/buses") }

    /**
     * Bus markers are told apart from stop, arrow and place markers by a title that begins with
     * "Unidad".
     */
    private fun buses(map: GoogleMap) = map.markers.filter { it.title?.startsWith("Unidad") == true }

    private fun text(activity: BusRouteDetailActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Measures and lays out the list in a fixed 1080 by 4000 box so the RecyclerView attaches row
     * views the test can read. Only rows that fit in that height are returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun storedThenServersDetailRouteBothWaysAndBusesPolledUntilPaused() {
        // Stores route 101 with one stop, a fare of 8.0 and hours from 07:00 to 20:00. The screen
        // shows these values before the server answers.
        BusRoutesManager(app).saveBusRoutes(BusRouteModel(101, "Ruta 101", "30", "60", "", "", "07:00", "20:00",
            1, "", 8.0, "", null, listOf(BusStopModel("Parada guardada", 0.0, 0.0))))
        // Stores city 1's places so the place markers can be compared with the server's places
        // further down.
        EvlatecManager(app).retrieveListOfPlaces(1).blockingFirst()
        val controller = start(1, 101, LatLng(20.66, -103.35))
        val activity = controller.get()
        assertEquals("07:00 - 20:00", text(activity, R.id.time_detail_text_view))
        assertEquals("$8.00", text(activity, R.id.fare_text_view))
        // These checks run while the requests are still held, so every value comes from the stored
        // route.
        assertEquals("Parada guardada", rows(activity.findViewById(R.id.bus_stops_recycler_view)).single()
            .findViewById<TextView>(R.id.bus_stop_name_text_view).text)

        val map = release(activity)
        // The fare switches to the server's value once its answer is shown; a fare of 9.5 is shown
        // as "$9.50".
        until { text(activity, R.id.fare_text_view) == "$9.50" }
        assertEquals("05:30 - 22:30", text(activity, R.id.time_detail_text_view))
        assertEquals("45 min", text(activity, R.id.travel_time_text_view))
        assertEquals("12 min", text(activity, R.id.frequency_detail_text_view))
        assertTrue(server.received.contains("GET /img/service-wifi.png"))
        val route = server.data.route(101)!!
        val stops = rows(activity.findViewById(R.id.bus_stops_recycler_view))
        assertEquals(route.stops.map { it.name },
            stops.map { it.findViewById<TextView>(R.id.bus_stop_name_text_view).text.toString() })
        fun lines(row: View) = listOf(row.findViewById<View>(R.id.top_line).visibility, row.findViewById<View>(R.id.bottom_line).visibility)
        // The first stop hides its upper line and the last stop hides its lower line, so the drawn
        // line starts and ends at the route's ends.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), lines(stops.first()))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), lines(stops[1]))
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), lines(stops.last()))

        // Polyline 0 follows the going way and polyline 1 the way back, point for point.
        assertEquals(route.going.map { LatLng(it.lat, it.lng) }, map.polylines[0].points)
        assertEquals(route.back.map { LatLng(it.lat, it.lng) }, map.polylines[1].points)
        assertEquals(8, map.markers.count { it.icon?.resourceId == R.drawable.ic_orientation_arrow })
        // Place markers are the ones whose icon is a bitmap, and their titles are the places'
        // "direccion" values.
        assertEquals(server.data.city(1)!!.places.map { it["direccion"].asString }.sorted(),
            map.markers.filter { it.icon?.bitmap != null }.map { it.title!! }.sorted())
        assertEquals("Realm handles left open", 0, openRealms())

        val before = busRequests()
        // One second on the test clock fires the first poll, which must make exactly one bus
        // request.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        until { buses(map).isNotEmpty() }
        assertEquals(before + 1, busRequests())
        val expected = server.data.buses(route, 0L)
        // These buses are drawn upright with the north icon, at the positions the server gives for
        // time 0.
        assertEquals(expected.map { LatLng(it.first.lat, it.first.lng) }, buses(map).map { it.position })
        assertTrue(buses(map).all { it.icon?.resourceId == R.drawable.ic_bus_north && !it.isFlat })
        // Ten more seconds bring exactly one more bus request.
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        until { busRequests() == before + 2 }
        assertEquals(before + 2, busRequests())

        // After pause, sixty seconds of ticks make no further request and the bus markers are
        // cleared. The sleep gives any stray background request time to show up in the server's
        // count.
        controller.pause()
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        assertEquals(before + 2, busRequests())
        assertTrue(buses(map).isEmpty())
    }

    @Test
    fun aFailedRequestKeepsTheStoredDetail() {
        BusRoutesManager(app).saveBusRoutes(BusRouteModel(101, "Ruta 101", "30", "60", "", "", "07:00", "20:00",
            1, "", 8.0, "", null, listOf(BusStopModel("Parada guardada", 0.0, 0.0))))
        val activity = start(1, 101, null).get()
        // Failing is switched on only after the screen has opened, so only the held requests fail.
        // The finally block resets it for the shared server.
        server.failing = true
        try {
            holding = false
            // Each held request runs on its own thread and is joined before the next one starts.
            ArrayList(held).forEach { Thread(it).apply { start(); join() } }
            // Ten short rounds of idling let the failure reach the main thread and show its
            // dialog.
            repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            assertTrue(ShadowDialog.getShownDialogs().isNotEmpty())
            assertEquals("$8.00", text(activity, R.id.fare_text_view))
            assertEquals("Parada guardada", rows(activity.findViewById(R.id.bus_stops_recycler_view)).single()
                .findViewById<TextView>(R.id.bus_stop_name_text_view).text)
        } finally {
            server.failing = false
        }
    }

    @Test
    fun noBusesSaysSoAndStopsPolling() {
        // This test expects the server to report no buses for route 103.
        val activity = start(1, 103, LatLng(20.67, -103.37)).get()
        release(activity)
        val before = busRequests()
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        until { text(activity, R.id.message_text_view) == app.getString(R.string.buses_not_found) }
        assertEquals(app.getString(R.string.buses_not_found), text(activity, R.id.message_text_view))
        // The searching progress stays visible beside the message.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.searching_bus_loading).visibility)
        // Thirty more seconds add no request, so one empty answer ends the polling.
        clock.advanceTimeBy(30, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        assertEquals(before + 1, busRequests())
    }

    @Test
    fun provider3OrientationPicksAnIconAndOnlyBusesWithin100mAreDrawn() {
        // With city 9 and route 901 the bus request goes to "POST /old/buses", as checked below.
        val activity = start(9, 901, LatLng(25.67, -100.31)).get()
        val map = release(activity)
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        until { buses(map).size == 4 }
        assertTrue(server.received.last { it.endsWith("/buses") } == "POST /old/buses")
        // At time 0 two buses head east on the going way and two west on the return way.
        assertEquals(listOf(R.drawable.ic_bus_east, R.drawable.ic_bus_east, R.drawable.ic_bus_west, R.drawable.ic_bus_west),
            buses(map).map { it.icon!!.resourceId })
        // Unlike the upright buses of the first test, these markers are flat.
        assertTrue(buses(map).all { it.isFlat })

        // A stop of the going way is at (25.67, -100.3212); 0.00072 degrees of latitude are 80 m.
        fun bus(name: String, dLat: Double, orientation: Int, provider: Int) =
            BusViewModel(BusModel(name, 25.67 - dLat, -100.3212, 20, orientation, provider))
        // A bus 0.00135 degrees south of the stop is about 150 m away, more than 100 m, so it is
        // not drawn; the bus at 80 m is drawn.
        mapFragment(activity).printBuses(listOf(bus("Unidad cerca", 0.00072, 45, 1),
            bus("Unidad lejos", 0.00135, 45, 1), bus("Unidad norte", 0.0, 2, 3), bus("Unidad otra", 0.0, 9, 3)))
        val drawn = buses(map).associateBy { it.title }
        assertEquals(setOf("Unidad cerca", "Unidad norte", "Unidad otra"), drawn.keys)
        // For provider 1 the orientation is kept as the marker's rotation in degrees, and the icon
        // is the north one.
        assertEquals(45f, drawn["Unidad cerca"]!!.rotation)
        assertEquals(R.drawable.ic_bus_north, drawn["Unidad cerca"]!!.icon!!.resourceId)
        assertFalse(drawn["Unidad cerca"]!!.isFlat)
        // For provider 3 the orientation chooses the icon: 2 gives north-east and 9 gives north.
        assertEquals(R.drawable.ic_bus_north_east, drawn["Unidad norte"]!!.icon!!.resourceId)
        assertEquals(R.drawable.ic_bus_north, drawn["Unidad otra"]!!.icon!!.resourceId)
    }

    @Test
    fun reportAProblemWithTheRoute() {
        val activity = start(1, 101, null).get()
        release(activity)
        activity.findViewById<View>(R.id.report_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The options fill in asynchronously, so the test waits until rows appear.
        val list = dialog.findViewById<RecyclerView>(R.id.options_recycler_view)!!
        until { rows(list).isNotEmpty() }
        val options = rows(list).map { it.findViewById<RadioButton>(R.id.selected_option_radio_button) }
        assertEquals(listOf("La unidad no pasó", "La unidad iba llena", "El recorrido es otro", "Otro"), options.map { it.text })

        val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Sending with no option chosen only shows a toast.
        send.performClick()
        assertEquals(app.getString(R.string.select_one_option), ShadowToast.getTextOfLatestToast())
        // The fourth option, "Otro", needs text. Sending with that text empty sets an error and
        // keeps the dialog open.
        options[3].performClick()
        val text = dialog.findViewById<EditText>(R.id.other_option_edit_text)!!
        send.performClick()
        assertEquals(app.getString(R.string.required), text.error)
        assertTrue(dialog.isShowing)

        text.setText("No hizo parada")
        send.performClick()
        until { !dialog.isShowing }
        // The last report the server received carries type 4 for "Otro", the typed text, city 1
        // and the route id as a string.
        val report = server.reports.last()
        assertEquals(4, report["tipoInformacionEspecialID"].asInt)
        assertEquals("No hizo parada", report["valor"].asString)
        assertEquals(1, report["ciudadID"].asInt)
        assertEquals("101", report["identificadorID"].asString)
        assertEquals(app.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast())
    }
}
