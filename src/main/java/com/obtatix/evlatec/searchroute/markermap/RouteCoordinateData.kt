package com.obtatix.evlatec.searchroute.markermap

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

/**
 * [routePaths] holds one entry per route, each a "/"-separated list of "lat,lng" pairs.
 * [points] holds up to four "/"-separated "lat,lng,name" points: start A, end A, start B, end B.
 */
data class RouteCoordinateData(
    @SerializedName("a")
    val routePaths: List<String>?,
    @SerializedName("b")
    val points: String?,
) {
    val startPointA: PointData?
        get() {
            // Each getter re-splits points on every read. A point with fewer than three comma
            // fields, or non-numeric lat or lng, throws instead of returning null.
            return points?.split("/")?.run {
                if (isNotEmpty()) {
                    PointData(
                        get(0).split(",")[0].toDouble(),
                        get(0).split(",")[1].toDouble(),
                        get(0).split(",")[2],
                    )
                } else null
            }
        }

    val endPointA: PointData?
        get() {
            return points?.split("/")?.run {
                // Index 1 is the end of route A. It is null when points holds fewer than two.
                if (size > 1) {
                    PointData(
                        get(1).split(",")[0].toDouble(),
                        get(1).split(",")[1].toDouble(),
                        get(1).split(",")[2],
                    )
                } else null
            }
        }

    val startPointB: PointData?
        get() {
            return points?.split("/")?.run {
                // Index 2 is the start of route B. It is null unless points holds at least three
                // points.
                if (size > 2) {
                    PointData(
                        get(2).split(",")[0].toDouble(),
                        get(2).split(",")[1].toDouble(),
                        get(2).split(",")[2],
                    )
                } else null
            }
        }

    val endPointB: PointData?
        get() {
            return points?.split("/")?.run {
                if (size > 3) {
                    PointData(
                        get(3).split(",")[0].toDouble(),
                        get(3).split(",")[1].toDouble(),
                        get(3).split(",")[2],
                    )
                } else null
            }
        }

    /**
     * A new list is built from routePaths[0] on each read. It is empty when routePaths is null or
     * empty, and a pair missing lat or lng throws.
     */
    val routeCoordinatesA: List<LatLng>
        get() {
            val coordinates = mutableListOf<LatLng>()
            routePaths?.let { routes ->
                if (routes.isNotEmpty()) {
                    val route = routes[0].split("/")
                    route.forEach { coordinate ->
                        val lat = coordinate.split(",")[0].toDouble()
                        val lng = coordinate.split(",")[1].toDouble()
                        coordinates.add(LatLng(lat, lng))
                    }
                }
            }
            return coordinates
        }

    /**
     * Reads routePaths[1], so the list stays empty unless routePaths holds at least two routes.
     */
    val routeCoordinatesB: List<LatLng>
        get() {
            val coordinates = mutableListOf<LatLng>()
            routePaths?.let { routes ->
                if (routes.isNotEmpty() && routes.size > 1) {
                    val route = routes[1].split("/")
                    route.forEach { coordinate ->
                        val lat = coordinate.split(",")[0].toDouble()
                        val lng = coordinate.split(",")[1].toDouble()
                        coordinates.add(LatLng(lat, lng))
                    }
                }
            }
            return coordinates
        }
}
