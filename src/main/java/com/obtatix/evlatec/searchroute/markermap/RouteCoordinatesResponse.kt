/*
 * Wraps a nullable RouteCoordinateData payload with the validity flag, message, type code and
 * has-messages flag that Gson maps from capitalised JSON keys.
 */
package com.obtatix.evlatec.searchroute.markermap

import com.google.gson.annotations.SerializedName

data class RouteCoordinatesResponse(
    @SerializedName("Data")
    val data: RouteCoordinateData?,
    @SerializedName("IsValid")
    val isValid: Boolean,
    @SerializedName("Message")
    val message: String,
    @SerializedName("Type")
    val type: Int,
    @SerializedName("HasMessages")
    val hasMessage: Boolean,
)
