/*
 * Keeps a local Realm copy of a city's bus routes matched to the server response and reads it
 * back. The remote fetch wipes the stored routes and services and saves each route from the
 * response. The no-argument read returns the stored routes sorted by name as plain models. Every
 * method here opens the default Realm instance, writes only inside a transaction, and closes the
 * instance before returning, so no Realm state is kept between calls.
 */
package com.obtatix.evlatec.cities

import android.content.Context

import com.obtatix.evlatec.application.EvlatecAPI
import com.obtatix.evlatec.busroutes.BusRouteListResponse
import com.obtatix.evlatec.busroutes.BusRouteModel
import com.obtatix.evlatec.busroutes.ServiceModel
import com.obtatix.evlatec.realm.BusRouteRealm
import com.obtatix.evlatec.realm.ServiceRealm

import io.reactivex.Observable
import io.realm.Realm

class BusRoutesManager(context: Context) {

    private var evlatecAPI = EvlatecAPI(context, false)

    /**
     * The Observable is cold: nothing is deleted or saved until someone subscribes, and the wipe
     * and saves then run on whichever thread delivers the response. It emits the response data as
     * received, not what was read back from Realm.
     */
    fun retrieveListOfBusRoutes(cityId: Int): Observable<List<BusRouteModel>> {
        return evlatecAPI.api
                .getBusRoutes(cityId)
                .map<List<BusRouteModel>> { resutl: BusRouteListResponse ->

                    deleteBusRoutes()
                    deleteServices()

                    for (busRoute in resutl.data) {
                        saveBusRoutes(busRoute)
                    }
                    resutl.data
                }
    }

    /**
     * A null route is skipped. copyToRealmOrUpdate inserts or overwrites by primary key, so saving
     * the same route id twice leaves one row.
     */
    fun saveBusRoutes(busRoute: BusRouteModel?) {
        busRoute?.let {
            val realm = Realm.getDefaultInstance()
            val busRouteRealm = BusRouteRealm(busRoute)
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(busRouteRealm)
            realm.commitTransaction()
            realm.close()
        }
    }

    /**
     * Each service gets its own Realm instance and transaction; the route is looked up by id, and
     * if none matches the service is stored with a null busRoute link.
     */
    private fun saveServices(busRouteId: Int, services: List<ServiceModel>?) {

        services?.let {
            for (service in it) {
                val realm = Realm.getDefaultInstance()
                realm.beginTransaction()
                val busRouteRealm = realm.where(BusRouteRealm::class.java).equalTo("id", busRouteId).findFirst()

                val serviceRealm = ServiceRealm(service)
                serviceRealm.busRoute = busRouteRealm
                realm.copyToRealmOrUpdate(serviceRealm)
                realm.commitTransaction()
                realm.close()
            }
        }
    }

    fun deleteBusRoutes() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.where(BusRouteRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
    }

    fun deleteServices() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.where(ServiceRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Linked services are deleted before the route itself because deleting a Realm object does not
     * remove the objects it links to; an unknown id just commits an empty transaction.
     */
    fun deleteBusRoutes(routeId: Int) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        val busRouteRealm = realm.where(BusRouteRealm::class.java).equalTo("id", routeId).findFirst()
        if (busRouteRealm != null) {
            busRouteRealm.services.deleteAllFromRealm()
            busRouteRealm.deleteFromRealm()
        }
        realm.commitTransaction()
        realm.close()
    }

    fun retrieveListOfBusRoutes(): List<BusRouteModel> {
        val realm = Realm.getDefaultInstance()
        // Each result is copied into a BusRouteModel before close(), because managed Realm objects
        // cannot be read once their instance is closed.
        val realmResults = realm.where(BusRouteRealm::class.java).findAll().sort("name")
        val list = ArrayList<BusRouteModel>()
        for (realmBusRoute in realmResults) {
            val busRoute = BusRouteModel(realmBusRoute)
            list.add(busRoute)
        }
        realm.close()
        return list
    }
}
