/*
 * Gson body carrying the os and imei JSON fields under the Kotlin names operationSystem and
 * deviceId.
 */
package com.obtatix.evlatec.splash

import com.google.gson.annotations.SerializedName

data class ProfilingRequest(
    @SerializedName("os") val operationSystem: String,
    @SerializedName("imei") val deviceId: String
)
