/*
 * Holds one city as Gson parses it from JSON: name, id, payment flag, lower-left and upper-right
 * box corners, and a center point. Every field is nullable since keys may be absent; CityViewModel
 * supplies defaults for nulls.
 */
package com.obtatix.evlatec.cities

import com.google.gson.annotations.SerializedName

data class CityModel(
        @SerializedName("nombreCiudad")
        val name: String?,
        @SerializedName("ciudadID")
        val id: Int?,
        @SerializedName("servicioPago")
        val hasPaymentOption: Boolean?,
        @SerializedName("IzquierdaInferiorLAT")
        val lowerLeftLatitude: Double?,
        @SerializedName("IzquierdaInferiorLNG")
        val lowerLeftLongitude: Double?,
        @SerializedName("DerechaSuperiorLAT")
        val upperRightLatitude: Double?,
        @SerializedName("DerechaSuperiorLNG")
        val upperRightLongitude: Double?,
        @SerializedName("latitudCentro")
        val latitude: Double?,
        @SerializedName("longitudCentro")
        val longitude: Double?
)
