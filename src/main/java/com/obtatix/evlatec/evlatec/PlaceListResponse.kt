/*
 * Holds a server reply listing places, and Gson fills each property from the capitalised JSON key
 * named in its annotation, with the places under Data.
 */
package com.obtatix.evlatec.evlatec

import com.google.gson.annotations.SerializedName

data class PlaceListResponse(@SerializedName("Data") val data: List<PlaceModel>,
                             @SerializedName("IsValid") val isValid: Boolean,
                             @SerializedName("Message") val message: String,
                             @SerializedName("Type") val type: Int,
                             @SerializedName("HasMessages") val hasMessage: Boolean)
