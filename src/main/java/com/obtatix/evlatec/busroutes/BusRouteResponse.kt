/*
 * Wraps a single BusRouteModel in the response envelope that Gson reads, alongside a validity
 * flag, message text, type code and has-messages flag.
 */
package com.obtatix.evlatec.busroutes

import com.google.gson.annotations.SerializedName

data class BusRouteResponse(
        @SerializedName("Data") val data: BusRouteModel,
        @SerializedName("IsValid") val isValid: Boolean,
        @SerializedName("Message") val message: String,
        @SerializedName("Type") val type: Int,
        @SerializedName("HasMessages") val hasMessage: Boolean
)
