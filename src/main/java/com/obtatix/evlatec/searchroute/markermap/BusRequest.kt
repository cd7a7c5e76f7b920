/*
 * Request body for the bus lookup: a search point, a route id, a search radius and a device id,
 * each sent under the JSON key shown.
 */
package com.obtatix.evlatec.searchroute.markermap

import com.google.gson.annotations.SerializedName

data class BusRequest(
    @SerializedName("latitud")
    val latitude: Double,
    @SerializedName("longitud")
    val longitude: Double,
    @SerializedName("rutaID")
    val routeId: Int,
    @SerializedName("radio")
    val radio: Int,
    @SerializedName("dispositivoID")
    val deviceId: String
)
