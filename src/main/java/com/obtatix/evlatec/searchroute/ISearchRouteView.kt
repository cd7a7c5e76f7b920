/*
 * View contract the presenter drives: place markers and the user location, open map picking, show
 * or close a loading message, load found routes into a pager, and clear or fade it.
 */
package com.obtatix.evlatec.searchroute

import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.google.android.gms.maps.model.LatLng

interface ISearchRouteView {

    fun setMarker(marker: MarkerViewModel)

    fun setMyLocation(userLocation: LatLng)

    fun searchBestRoute(start: LatLng, end: LatLng)

    fun showFromMap()

    fun showLoadingMessage(text: String, animation: Boolean)

    fun closeBusLoadingMessage()

    fun loadRoutesFound(routes: List<SearchRouteViewModel>)

    fun clearViewPager()

    fun setAlphaAnimationToViewPager(alpha: Float)

}
