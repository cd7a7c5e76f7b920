/*
 * Holds the IDs of route A and of an optional route B, each with start and end coordinate IDs,
 * read by Gson.
 */
package com.obtatix.evlatec.searchroute.markermap

import com.google.gson.annotations.SerializedName

/**
 * Only the route B fields are nullable, so a response may describe route A alone.
 */
data class RouteCoordinatesModel(
    @SerializedName("rutaAID")
    val routeA: Long,
    @SerializedName("coordenadaRutaAInicio")
    val startCoordinateA: Long,
    @SerializedName("coordenadaRutaAFin")
    val endCoordinateA: Long,
    @SerializedName("rutaBID")
    val routeB: Long?,
    @SerializedName("coordenadaRutaBInicio")
    val startCoordinateB: Long?,
    @SerializedName("coordenadaRutaBFin")
    val endCoordinateB: Long?,
)
