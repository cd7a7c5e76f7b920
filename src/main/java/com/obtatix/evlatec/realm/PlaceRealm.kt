/*
 * Persists a place as a Realm object keyed by id, built from a PlaceModel whose fields may be
 * null. Each null is replaced by 0, an empty string or 0.0, so a place without an id gets primary
 * key 0.
 */
package com.obtatix.evlatec.realm

import com.obtatix.evlatec.evlatec.PlaceModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PlaceRealm() : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var name: String = ""
    var address: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var type: Int = 0

    constructor(placeModel: PlaceModel) : this() {
        id = placeModel.id ?: 0
        name = placeModel.name ?: ""
        address = placeModel.address ?: ""
        latitude = placeModel.latitude ?: 0.0
        longitude = placeModel.longitude ?: 0.0
        type = placeModel.type ?: 0
    }

    companion object {

        /**
         * Preserves input order, and a null input list gives an empty list.
         */
        fun createListOfPlacesRealm(listOfModels: List<PlaceModel>?): List<PlaceRealm> {
            val arrayOfRealm = arrayListOf<PlaceRealm>()
            listOfModels?.forEach {
                arrayOfRealm.add(PlaceRealm(it))
            }
            return arrayOfRealm
        }

    }
}
