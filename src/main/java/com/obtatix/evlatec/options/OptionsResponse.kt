/*
 * Server envelope for the option list: Data holds the options, and IsValid, Message, Type and
 * HasMessages describe the call's outcome.
 */
package com.obtatix.evlatec.options

import com.google.gson.annotations.SerializedName

data class OptionsResponse (
    @SerializedName("Data")
    val data: List<OptionModel>,
    @SerializedName("IsValid")
    val isValid: Boolean,
    @SerializedName("Message")
    val message: String,
    @SerializedName("Type")
    val type: Int,
    @SerializedName("HasMessages")
    val hasMessage: Boolean
)
