/*
 * Gson shape of the route search reply: the found routes, a validity flag, message text, a type
 * code and a has-messages flag.
 */
package com.obtatix.evlatec.searchroute

import com.google.gson.annotations.SerializedName

data class SearchRouteResponse(
    @SerializedName("Data")
    val data: ArrayList<SearchRouteData>,

    @SerializedName("IsValid")
    val isValid: Boolean,

    @SerializedName("Message")
    val message: String,

    @SerializedName("Type")
    val type: Int,

    @SerializedName("HasMessages")
    val hasMessage: Boolean
)
