/*
 * Wraps the service's city reply, with the parsed cities in data alongside validity, message, type
 * and has-messages fields.
 */
package com.obtatix.evlatec.cities

import com.google.gson.annotations.SerializedName

data class CityResponse (
        @SerializedName("Data")
        val data: List<CityModel>,
        @SerializedName("IsValid")
        val isValid: Boolean,
        @SerializedName("Message")
        val message: String,
        @SerializedName("Type")
        val type: Int,
        @SerializedName("HasMessages")
        val hasMessage: Boolean
)
