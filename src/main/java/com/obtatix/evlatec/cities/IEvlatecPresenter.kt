package com.obtatix.evlatec.cities

import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.google.android.gms.maps.model.LatLng

/**
 * Presenter contract for the map screen, implemented by EvlatecPresenter.
 */
interface IEvlatecPresenter {
    fun searchPlace(query: String, city: CityViewModel)
    fun retreiveListOfMarkers(cityId: Int)
    fun getAddressByLocation(location: LatLng): MarkerViewModel
}
