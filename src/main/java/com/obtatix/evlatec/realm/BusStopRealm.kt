/*
 * Maps a bus stop model to a Realm record keyed by its description, with null coordinates becoming
 * 0.0.
 */
package com.obtatix.evlatec.realm

import com.obtatix.evlatec.busroutedetail.information.BusStopModel
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BusStopRealm : RealmObject {

    /**
     * Stops with equal descriptions share one key value, including every stop whose null
     * description became an empty string.
     */
    @PrimaryKey
    var description: String = ""
    var longitude: Double = 0.0
    var latitude: Double = 0.0

    constructor() {
        description = ""
    }

    constructor(model: BusStopModel) : this() {
        description = model.description ?: ""
        longitude = model.longitude ?: 0.0
        latitude = model.latitude ?: 0.0
    }

    companion object {
        /**
         * Returns a RealmList so BusRouteRealm can assign it directly to its stops field. A null
         * input gives an empty list.
         */
        fun createListOfRealm(listOfModels: List<BusStopModel>?): RealmList<BusStopRealm> {
            val list: RealmList<BusStopRealm> = RealmList()
            listOfModels?.forEach { model ->
                list.add(BusStopRealm(model))
            }
            return list
        }
    }
}
