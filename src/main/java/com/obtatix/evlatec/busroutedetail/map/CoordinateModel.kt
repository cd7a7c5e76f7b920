/*
 * Holds one route point, parsed by Gson from the coordinates endpoint or rebuilt from Realm.
 * orientation false marks the going direction and true the return, and order gives the point's
 * place along that direction.
 */
package com.obtatix.evlatec.busroutedetail.map

import com.obtatix.evlatec.realm.CoordinateRealm
import com.google.gson.annotations.SerializedName

data class CoordinateModel (

        @SerializedName("coordenadasRutaID")
        val id: Int?,
        @SerializedName("rutaID")
        val busRouteId: Int?,
        @SerializedName("latitud")
        val latitude: Double?,
        @SerializedName("longitud")
        val longitude: Double?,
        @SerializedName("orden")
        val order: Int?,
        @SerializedName("orientacion")
        val orientation: Boolean?
) {
        /**
         * Rebuilds a point from its stored Realm row; the row must be linked to a bus route, since
         * the !! throws otherwise.
         */
        constructor(realm: CoordinateRealm) : this(
                realm.id,
                realm.busRoute!!.id,
                realm.latitude,
                realm.longitude,
                realm.order,
                realm.orientation
        )
        constructor() : this(
                0,
                0,
                0.0,
                0.0,
                0,
                false
        )
}
