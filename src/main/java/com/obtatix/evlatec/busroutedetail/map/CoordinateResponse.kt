/*
 * Envelope returned by the coordinates endpoint, using capitalised JSON keys; the route points are
 * in data and the other fields describe the call's status.
 */
package com.obtatix.evlatec.busroutedetail.map

import com.google.gson.annotations.SerializedName

data class CoordinateResponse (

        @SerializedName("Data")
        val data: List<CoordinateModel>,
        @SerializedName("IsValid")
        val isValid: Boolean,
        @SerializedName("Message")
        val message: String,
        @SerializedName("Type")
        val type: Int,
        @SerializedName("HasMessages")
        val hasMessage: Boolean
)
