package com.obtatix.evlatec.searchroute.markermap

/**
 * One "lat,lng,name" point parsed from the "/"-separated RouteCoordinateData.points string.
 */
data class PointData(
    val latitude: Double,
    val longitude: Double,
    val name: String,
)
