/*
 * Gson request body for a route search, holding the points, a range and a city id.
 */
package com.obtatix.evlatec.searchroute

import com.google.gson.annotations.SerializedName

data class SearchRouteModel(
    @SerializedName("puntos")
    val points: List<PointData>,

    @SerializedName("rango")
    val range: Int,

    @SerializedName("ciudadId")
    val cityId: Int
)
