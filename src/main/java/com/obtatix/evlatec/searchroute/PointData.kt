/*
 * Gson-mapped coordinate pair: JSON keys "latitud" and "longitud" fill latitude and longitude.
 */
package com.obtatix.evlatec.searchroute

import com.google.gson.annotations.SerializedName

data class PointData(
        @SerializedName("latitud")
        val latitude: Double,
        @SerializedName("longitud")
        val longitude: Double)
