/*
 * Holds one stop's description and coordinates, filled by Gson from the JSON keys in the
 * annotations or copied from a stored Realm record. The helper maps a Realm list to models.
 */
package com.obtatix.evlatec.busroutedetail.information

import com.obtatix.evlatec.realm.BusStopRealm
import com.google.gson.annotations.SerializedName

data class BusStopModel(
    @SerializedName("descripcion")
    val description: String?,
    @SerializedName("latitud")
    val latitude: Double?,
    @SerializedName("longitud")
    val longitude: Double?
) {
    constructor(realm: BusStopRealm) : this(
            description = realm.description,
            latitude = realm.latitude,
            longitude = realm.longitude
    )

    /**
     * Default model with an empty description and zero coordinates.
     */
    constructor() : this(
            description = "",
            latitude = 0.0,
            longitude = 0.0
    )

    companion object {
        // A null list gives an empty list rather than null.
        fun createListOfModelFromRealm(list: List<BusStopRealm>?): List<BusStopModel> {
            return if (list != null) {
                return list.map { BusStopModel(it) }
            } else {
                emptyList()
            }
        }
    }
}
