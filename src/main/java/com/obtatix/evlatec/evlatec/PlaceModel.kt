/*
 * Holds one place, either read from JSON by Gson through the annotated keys or copied field by
 * field from a stored PlaceRealm record. Every property is nullable, so keys missing from the JSON
 * can be represented.
 */
package com.obtatix.evlatec.evlatec

import com.obtatix.evlatec.realm.PlaceRealm
import com.google.gson.annotations.SerializedName

data class PlaceModel(@SerializedName("lugarID") val id: Int?,
                      @SerializedName("nombre") val name: String?,
                      @SerializedName("direccion") val address: String?,
                      @SerializedName("latitud") val latitude: Double?,
                      @SerializedName("longitud") val longitude: Double?,
                      @SerializedName("tipoID") val type: Int?) {
    constructor(placeRealm: PlaceRealm) : this(
            placeRealm.id,
            placeRealm.name,
            placeRealm.address,
            placeRealm.latitude,
            placeRealm.longitude,
            placeRealm.type
    )

    /**
     * Gives zero and empty defaults, and PlaceViewModel's no-argument constructor builds on this.
     */
    constructor() : this(0, "", "", 0.0, 0.0, 0)
}
