/*
 * Loads a route's coordinates from the API, keeps them in Realm as the only stored route, and
 * reads them back one direction at a time. retrieveListOfCoordinates replaces the stored points as
 * a side effect of its mapping step. retrieveCoordinatesByOrientation filters only by orientation,
 * so it returns the points of the route loaded most recently.
 */
package com.obtatix.evlatec.busroutedetail.map

import android.content.Context
import com.obtatix.evlatec.application.EvlatecAPI
import com.obtatix.evlatec.realm.BusRouteRealm
import com.obtatix.evlatec.realm.CoordinateRealm
import io.reactivex.Observable
import io.realm.Realm

class RouteMapManager(context: Context) {

    private var evlatecAPI = EvlatecAPI(context, false)

    fun retrieveListOfCoordinates(routeId: Int): Observable<List<CoordinateModel>>{
        // Deleting first matters because the read-back does not filter by route; this Realm work
        // runs on whichever thread subscribes, which is the io scheduler in the presenter.
        return evlatecAPI.api.getCoordinates(routeId).map { resutl ->
            deleteCoordinates() // delete coordinates available
            saveCoordinates(resutl.data)
            resutl.data
        }
    }

    /**
     * Points come back sorted by order and are copied into plain models before the Realm instance
     * is closed.
     */
    fun retrieveCoordinatesByOrientation(orientation: Boolean): ArrayList<CoordinateModel>{
        val realm = Realm.getDefaultInstance()
        val realmResults = realm.where(CoordinateRealm::class.java)
                .equalTo("orientation", orientation)
                .sort("order")
                .findAll()

        val coordinates = ArrayList<CoordinateModel>()
        realmResults.forEach {
            coordinates.add(CoordinateModel(it))
        }
        realm.close()

        return coordinates
    }

    private fun saveCoordinates(coordinates: List<CoordinateModel>?){
        coordinates?.forEach {
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            // Each point is linked to the stored route matching its busRouteId; the read-back
            // constructor needs this link.
            val busRoute = realm.where(BusRouteRealm::class.java).equalTo("id", it.busRouteId).findFirst()
            val coordinatRealm = CoordinateRealm(it)
            coordinatRealm.busRoute = busRoute
            realm.copyToRealmOrUpdate(coordinatRealm)
            realm.commitTransaction()
            realm.close()

        }
    }

    private fun deleteCoordinates(){
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        val results = realm.where(CoordinateRealm::class.java).findAll()
        results.deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
    }
}
