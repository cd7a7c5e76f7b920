/*
 * Fronts the network calls for route searching and keeps local copies of some results. searchRoute
 * stores every bus route detail of a search response through BusRoutesManager before passing the
 * response on, saveHistory writes a history entry to Realm, and the other methods forward requests
 * to the matching API client.
 */
package com.obtatix.evlatec.searchroute

import android.content.Context

import com.obtatix.evlatec.application.EvlatecAPI
import com.obtatix.evlatec.application.EvlatecOldAPI
import com.obtatix.evlatec.application.EvlatecRouteAPI
import com.obtatix.evlatec.cities.BusRoutesManager
import com.obtatix.evlatec.realm.HistoryRealm
import com.obtatix.evlatec.searchroute.markermap.BusRequest
import com.obtatix.evlatec.searchroute.markermap.BusResponse
import com.obtatix.evlatec.searchroute.markermap.RouteCoordinatesModel
import com.obtatix.evlatec.searchroute.markermap.RouteCoordinatesResponse

import io.reactivex.Observable
import io.realm.Realm

import okhttp3.ResponseBody

class SearchRouteManager(val context: Context) {

    private var evlatecAPI: EvlatecAPI

    init {
        evlatecAPI = EvlatecAPI(context, false)
    }

    /**
     * The storing runs inside map, so it happens only once the caller subscribes, on whatever
     * thread emits the response; for each detail it deletes the stored route with that id (0 when
     * the id is null) and then saves the new copy.
     */
    fun searchRoute(request: SearchRouteModel): Observable<SearchRouteResponse> {
        val busRoutesManager = BusRoutesManager(context)
        return evlatecAPI.api.searchRoutes(request)
                .map {
                    it.data.forEach { res ->
                        res.routeDetail.forEach {
                            busRoutesManager.deleteBusRoutes(it.id ?: 0)
                            busRoutesManager.saveBusRoutes(it)
                        }
                    }
                    return@map it
                }
    }

    fun saveHistory(history: HistoryModel?) {
        // A null history writes nothing.
        history?.let {
            val realm : Realm = Realm.getDefaultInstance()
            val historyRealm = HistoryRealm(it)

            // use closes the Realm instance after the transaction, and copyToRealmOrUpdate
            // replaces a record with the same primary key rather than adding a second one.
            realm.use { realm.executeTransaction { realm.copyToRealmOrUpdate(historyRealm) } }
        }
    }

    fun getRouteCoordinates(request: RouteCoordinatesModel): Observable<RouteCoordinatesResponse> {
        return evlatecAPI.api.getRouteCoordinates(request)
    }

    fun retrieveListOfBuses(request: BusRequest, cityId: Int): Observable<BusResponse> {
        // City id 9 goes through EvlatecOldAPI. Every other city uses the shared evlatecAPI
        // client.
        if (cityId != 9)
            return evlatecAPI.api.getListOfBuses(request)
        else
            return EvlatecOldAPI(context).api.getListOfBuses(request)
    }

    fun searchWalkingRoute(origin: String, destination: String, key: String, mode: String): Observable<ResponseBody> {
        // A fresh client is built on every call rather than reusing evlatecAPI.
        val evlatecRouteAPI = EvlatecRouteAPI(context, false)
        return evlatecRouteAPI.api.getJson(origin, destination, key, mode)
    }
}
