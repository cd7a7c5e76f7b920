/*
 * Gson maps the capitalized JSON keys Data, IsValid, Message, Type and HasMessages onto this route
 * list response.
 */
package com.obtatix.evlatec.busroutes

import com.google.gson.annotations.SerializedName

data class BusRouteListResponse(
    @SerializedName("Data")
    val data : List<BusRouteModel>,
    @SerializedName("IsValid")
    val isValid : Boolean,
    @SerializedName("Message")
    val message : String,
    @SerializedName("Type")
    val type : Int,
    @SerializedName("HasMessages")
    val hasMessage : Boolean)
