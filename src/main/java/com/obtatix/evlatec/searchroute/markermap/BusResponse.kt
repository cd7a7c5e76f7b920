/*
 * Envelope of the bus lookup reply; the presenter uses data only when isValid is true and data is
 * non-null.
 */
package com.obtatix.evlatec.searchroute.markermap

import com.google.gson.annotations.SerializedName

data class BusResponse(
    @SerializedName("Data")
    val data: ArrayList<BusModel>?,
    @SerializedName("IsValid")
    val isValid: Boolean,
    @SerializedName("Message")
    val message: String,
    @SerializedName("Type")
    val type: Int,
    @SerializedName("HasMessages")
    val hasMessage: Boolean
)
