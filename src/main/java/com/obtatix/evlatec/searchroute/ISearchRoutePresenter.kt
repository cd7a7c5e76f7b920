/*
 * Presenter contract: search routes between two points within a range and city, and record a
 * destination marker in history.
 */
package com.obtatix.evlatec.searchroute

import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.google.android.gms.maps.model.LatLng

interface ISearchRoutePresenter {

    fun searchBestRoute(start: LatLng, end: LatLng, range: Int, cityId: Int)

    fun saveOnHistory(marker: MarkerViewModel?)
}
