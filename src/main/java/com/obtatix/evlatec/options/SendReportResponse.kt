/*
 * Server envelope for a sent report; the presenter reads only isValid to choose between success
 * and error.
 */
package com.obtatix.evlatec.options

import com.google.gson.annotations.SerializedName

data class SendReportResponse (
    @SerializedName("Data")
    val data: SendReportModel,
    @SerializedName("IsValid")
    val isValid: Boolean,
    @SerializedName("Message")
    val message: String,
    @SerializedName("Type")
    val type: Int,
    @SerializedName("HasMessages")
    val hasMessage: Boolean
)
