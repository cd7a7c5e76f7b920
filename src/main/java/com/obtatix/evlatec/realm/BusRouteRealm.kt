/*
 * Converts bus route models into Realm records and replaces each null field with a default. The
 * route's services and stops are nested as Realm lists, which the matching converters of
 * ServiceRealm and BusStopRealm build. The model constructor runs the no-argument one first, so
 * every field starts at its default and is then overwritten from the model.
 */
package com.obtatix.evlatec.realm

import com.obtatix.evlatec.busroutes.BusRouteModel
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BusRouteRealm : RealmObject {

    @PrimaryKey
    var id: Int = 0
    var name: String = ""
    var frequency: String = ""
    var duration: String = ""
    var begin: String = ""
    var end: String = ""
    var startTime: String = ""
    var endTime: String = ""
    var busType: Int = 0
    var busTypeName: String = ""
    var busIcon: String = ""
    var fare: Double = 0.0
    var services: RealmList<ServiceRealm> = RealmList()
    var stops: RealmList<BusStopRealm> = RealmList()

    constructor() {
        name = ""
        frequency = "0"
        duration = "0"
        begin = ""
        end = ""
        startTime = "00:00"
        endTime = "00:00"
        busTypeName = ""
        busIcon = ""
        services = RealmList()
        stops = RealmList()
    }

    /**
     * These fallbacks override the no-argument defaults. A null frequency becomes an empty string
     * rather than "0", while a null duration stays "0".
     */
    constructor(busRouteModel: BusRouteModel) : this() {
        id = busRouteModel.id ?: 0
        name = busRouteModel.name ?: ""
        frequency = busRouteModel.frequency ?: ""
        duration = busRouteModel.duration ?: "0"
        begin = busRouteModel.begin ?: ""
        end = busRouteModel.end ?: ""
        startTime = busRouteModel.startTime ?: "00:00"
        endTime = busRouteModel.endTime ?: "00:00"
        busType = busRouteModel.busType ?: 0
        busTypeName = busRouteModel.busTypeName ?: ""
        busIcon = busRouteModel.busIcon ?: ""
        fare = busRouteModel.fare ?: 0.0
        services = ServiceRealm.createListOfRealm(busRouteModel.services)
        stops = BusStopRealm.createListOfRealm(busRouteModel.stops)
    }

    companion object {
        /**
         * A null input list yields an empty list. Otherwise the result is a plain ArrayList of
         * unmanaged objects in the same order as the input.
         */
        fun createListOfRealm(listOfModels: List<BusRouteModel>?): List<BusRouteRealm> {
            val list: MutableList<BusRouteRealm> = ArrayList()
            listOfModels?.forEach { model -> list.add(BusRouteRealm(model)) }
            return list
        }
    }

}
