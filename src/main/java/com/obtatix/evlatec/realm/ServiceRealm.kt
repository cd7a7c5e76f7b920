/*
 * Persists a service as a Realm object keyed by its description. The model constructor copies only
 * description and icon, leaving busRoute null.
 */
package com.obtatix.evlatec.realm

import com.obtatix.evlatec.busroutes.ServiceModel
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ServiceRealm() : RealmObject() {

    @PrimaryKey
    var description: String = ""
    var icon: String = ""
    var busRoute: BusRouteRealm? = null

    constructor(model: ServiceModel) : this() {
        description = model.description
        icon = model.icon
    }

    companion object {

        /**
         * Builds a RealmList, Realm's own list type, instead of a plain list. A null input gives
         * an empty RealmList.
         */
        fun createListOfRealm(listOfModels: List<ServiceModel>?): RealmList<ServiceRealm> {
            val arrayOfServices = RealmList<ServiceRealm>()
            listOfModels?.forEach {
                arrayOfServices.add(ServiceRealm(it))
            }
            return arrayOfServices
        }

    }
}
