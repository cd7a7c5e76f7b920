/*
 * Presenter contract that turns a map position into a marker carrying its address.
 */
package com.obtatix.evlatec.cities

import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.google.android.gms.maps.model.LatLng

interface ILocationFromMapPresenter {
    fun getAddressByLocation(location: LatLng): MarkerViewModel
}
