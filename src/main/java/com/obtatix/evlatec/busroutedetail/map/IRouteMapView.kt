/*
 * Callbacks the presenter uses to hand loaded buses, route coordinates and place markers back to
 * the map screen.
 */
package com.obtatix.evlatec.busroutedetail.map

import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.searchroute.markermap.BusViewModel

interface IRouteMapView {

    fun printBuses(buses: List<BusViewModel>)
    fun loadRouteOnMap(coordinates: CoordinateViewModel)
    fun loadPlacesOnMap(places: List<MarkerViewModel>)
}
