/*
 * Calls the map fragment makes: load a found route's coordinates, poll buses near a point, and
 * fetch a walking path between two points.
 */
package com.obtatix.evlatec.searchroute.markermap

import com.obtatix.evlatec.searchroute.SearchRouteViewModel

interface IMarkerMapPresenter {
    fun getRouteCoordinates(routefound: SearchRouteViewModel)

    fun retreiveListOfBuses(
        latitude: Double,
        longitude: Double,
        routeId: Int,
        cityId: Int
    )

    fun getWalkingRoute(
        originLatitude: Double,
        originLongitude: Double,
        destinationLatitude: Double,
        destinationLongitude: Double
    )
}
