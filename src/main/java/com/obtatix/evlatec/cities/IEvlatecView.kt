package com.obtatix.evlatec.cities

import com.obtatix.evlatec.evlatec.MarkerViewModel

/**
 * EvlatecPresenter calls loadMarkers and showCustomMarker on the main thread.
 */
interface IEvlatecView {
    fun searchLocation(address: String)
    fun loadMarkers(markers: ArrayList<MarkerViewModel>)
    fun showCustomMarker(marker: MarkerViewModel)
}
