// Stand-in for com.google.android.gms.maps.model.LatLngBounds of the Google Maps SDK for Android
// (Play services maps): the latitude/longitude box between a south-west and a north-east corner,
// built from the points included in a Builder. Boxes crossing the 180th meridian are not handled.
package com.google.android.gms.maps.model

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    /** The middle of the box on the (Mercator) map, not the plain average of the latitudes. */
    val center: LatLng
        get() {
            val y = (mercatorY(southwest.latitude) + mercatorY(northeast.latitude)) / 2
            val latitude = Math.toDegrees(2 * atan(exp(y)) - PI / 2)
            return LatLng(latitude, (southwest.longitude + northeast.longitude) / 2)
        }

    fun contains(point: LatLng?): Boolean =
        point != null &&
            point.latitude in southwest.latitude..northeast.latitude &&
            point.longitude in southwest.longitude..northeast.longitude

    override fun equals(other: Any?): Boolean =
        other is LatLngBounds && southwest == other.southwest && northeast == other.northeast

    override fun hashCode(): Int = 31 * southwest.hashCode() + northeast.hashCode()

    override fun toString(): String = "LatLngBounds{southwest=$southwest, northeast=$northeast}"

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        fun include(point: LatLng?): Builder {
            requireNotNull(point) { "point must not be null" }
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
            return this
        }

        /** Throws IllegalStateException when no point was included, like the map library. */
        fun build(): LatLngBounds {
            check(south <= north) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()

        /** Web-Mercator y of a latitude, in radians of the map's width. */
        internal fun mercatorY(latitude: Double): Double {
            val clamped = latitude.coerceIn(-85.05112878, 85.05112878)
            return ln(tan(PI / 4 + Math.toRadians(clamped) / 2))
        }
    }
}
