/*
 * Callbacks the presenter drives: draw route data, start a route search, and show buses.
 */
package com.obtatix.evlatec.searchroute.markermap

import com.obtatix.evlatec.searchroute.SearchRouteViewModel

interface IMarkerMapView {
    fun drawRoute(routeCoordinateData: RouteCoordinateData)
    fun searchCoordinates(routefound: SearchRouteViewModel)
    fun printBuses(buses: List<BusViewModel>)
}
