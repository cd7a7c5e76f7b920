/*
 * Requests the fragment makes of its presenter to load route coordinates, places and nearby buses.
 */
package com.obtatix.evlatec.busroutedetail.map

interface IRouteMapPresenter {

    fun retrieveListOfCoordinatesByRoute(routeId: Int)
    fun retrieveListOfPlaces()
    fun retreiveListOfBuses(latitude: Double, longitude: Double, routeId: Int, cityId: Int)
}
