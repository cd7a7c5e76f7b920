/*
 * Copies a coordinate model, including its order and orientation, into a Realm record keyed by id,
 * with nulls replaced by zero or false.
 */
package com.obtatix.evlatec.realm

import com.obtatix.evlatec.busroutedetail.map.CoordinateModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CoordinateRealm : RealmObject {

    @PrimaryKey
    var id: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var order: Int = 0
    var orientation: Boolean = false
    /**
     * The model constructor never sets this field, so it stays null until a caller assigns it.
     */
    var busRoute: BusRouteRealm? = null

    constructor()

    constructor(model: CoordinateModel) : this() {
        id = model.id ?: 0
        latitude = model.latitude ?: 0.0
        longitude = model.longitude ?: 0.0
        order = model.order ?: 0
        orientation = model.orientation ?: false
    }

    companion object {
        /**
         * A null input yields an empty ArrayList, and the items keep the input order.
         */
        fun createListOfRealm(listOfModels: List<CoordinateModel>?): List<CoordinateRealm> {
            val list: MutableList<CoordinateRealm> = ArrayList()
            listOfModels?.forEach { model -> list.add(CoordinateRealm(model)) }
            return list
        }
    }

}
