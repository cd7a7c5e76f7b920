/*
 * Holds one bus as Gson decodes it from the server's JSON keys; every field is nullable, and
 * BusViewModel fills in defaults for missing ones.
 */
package com.obtatix.evlatec.searchroute.markermap

import com.google.gson.annotations.SerializedName

data class BusModel(
    @SerializedName("nombre")
    val name: String?,
    @SerializedName("latitud")
    val latitude: Double?,
    @SerializedName("longitud")
    val longitude: Double?,
    @SerializedName("velocidad")
    val velocity: Int?,
    @SerializedName("orientacion")
    val orientation: Int?,
    @SerializedName("proveedorID")
    val providerId: Int?
)
