/*
 * Supplies the remote city list and clears locally stored data. deleteData removes all stored bus
 * routes through BusRoutesManager. It then removes places and companies through EvlatecManager.
 */
package com.obtatix.evlatec.cities

import android.content.Context

import com.obtatix.evlatec.application.EvlatecAPI
import com.obtatix.evlatec.evlatec.EvlatecManager

import io.reactivex.Observable

class CitiesManager(val context: Context) {

    //region Attributes

    private var evlatecAPI = EvlatecAPI(context, false)

    //endregion

    fun retrieveListOfCities(): Observable<CityResponse> {
        return evlatecAPI.api.getCities()
    }

    fun deleteData() {
        BusRoutesManager(context).deleteBusRoutes()
        val manager = EvlatecManager(context)
        manager.deletePlaces()
        manager.deleteCompanies()
    }
}
