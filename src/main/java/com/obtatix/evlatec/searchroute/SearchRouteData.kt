/*
 * Gson target for one found route: the annotations map the JSON keys onto the properties, and
 * routeDetail holds the legs that the adapter shows and the manager stores.
 */
package com.obtatix.evlatec.searchroute

import com.obtatix.evlatec.busroutes.BusRouteModel
import com.google.gson.annotations.SerializedName

data class SearchRouteData(
    @SerializedName("a") val routeIds: String,
    @SerializedName("b") val routeName: String,
    @SerializedName("c") val c: String,
    @SerializedName("gps") val gps: Boolean,
    @SerializedName("coordenadaRuta1A") val route1A: Long,
    @SerializedName("coordenadaRuta1B") val route1B: Long,
    @SerializedName("coordenadaRuta2A") val route2A: Long,
    @SerializedName("coordenadaRuta2B") val route2B: Long,
    @SerializedName("rutasDetalle") val routeDetail: ArrayList<BusRouteModel>
)
