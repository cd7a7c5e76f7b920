/*
 * Checks that MarkerMapPresenter fetches buses from the API a city needs. For each case it asks
 * for a route's buses at that route's first going stop, waits for printBuses, then compares
 * TestServer's request log and the provider of the first bus returned.
 */
package com.obtatix.evlatec.searchroute.markermap

import android.os.Looper
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.searchroute.SearchRouteViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarkerMapPresenterTest {

    @Test
    fun cityNinesBusesComeFromTheOldBusApi() {
        val server = TestServer.server
        var printed: List<BusViewModel>? = null
        val presenter = MarkerMapPresenter(RuntimeEnvironment.getApplication(), object : IMarkerMapView {
            override fun drawRoute(routeCoordinateData: RouteCoordinateData) {}
            override fun searchCoordinates(routefound: SearchRouteViewModel) {}
            override fun printBuses(buses: List<BusViewModel>) { printed = buses }
        })
        // City 9's route 901 is answered only by the old API (provider 3), city 1's 101 only by the new one.
        for ((city, route, path, provider) in listOf(listOf(9, 901, "/old/buses", 3), listOf(1, 101, "/transit/buses", 1))) {
            printed = null
            // Counting before and after keeps the check true whatever earlier tests sent: each
            // case must add exactly one new POST.
            val asked = server.received.count { it == "POST $path" }
            val stop = server.data.route((route as Int).toLong())!!.going[0]
            presenter.retreiveListOfBuses(stop.lat, stop.lng, route, city as Int)
            val end = System.currentTimeMillis() + 10000
            while (printed == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            assertEquals(asked + 1, server.received.count { it == "POST $path" })
            assertEquals(provider, printed!!.first().providerId)
        }
    }
}
