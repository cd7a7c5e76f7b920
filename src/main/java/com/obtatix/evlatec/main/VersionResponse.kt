/*
 * Server reply envelope, keyed by its JSON names, that wraps a VersionModel with a validity flag,
 * message, type and has-messages flag.
 */
package com.obtatix.evlatec.main

import com.google.gson.annotations.SerializedName

data class VersionResponse(
    @SerializedName("Data") val data: VersionModel,
    @SerializedName("IsValid") val isValid: Boolean,
    @SerializedName("Message") val message: String,
    @SerializedName("Type") val type: Int,
    @SerializedName("HasMessages") val hasMessage: Boolean)
