package com.obtatix.evlatec.splash

import com.google.gson.annotations.SerializedName

/**
 * The JSON "id" field is kept as the evlatec id.
 */
data class ProfilingData(
    @SerializedName("id") val evlatecId: String,
    @SerializedName("type") val type: String
)
