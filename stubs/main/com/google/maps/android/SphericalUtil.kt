// Stand-in for com.google.maps.android.SphericalUtil of the Google Maps Android utility library
// (android-maps-utils): distances and headings on a sphere of the earth's mean radius.
package com.google.maps.android

import com.google.android.gms.maps.model.LatLng
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object SphericalUtil {

    private const val EARTH_RADIUS = 6371009.0

    /** The great-circle distance in metres (haversine formula). */
    @JvmStatic
    fun computeDistanceBetween(from: LatLng?, to: LatLng?): Double {
        val lat1 = Math.toRadians(from!!.latitude)
        val lat2 = Math.toRadians(to!!.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS * asin(min(1.0, sqrt(h)))
    }

    /** The initial bearing from one point to the other, in degrees clockwise from north, in [-180, 180). */
    @JvmStatic
    fun computeHeading(from: LatLng?, to: LatLng?): Double {
        val lat1 = Math.toRadians(from!!.latitude)
        val lat2 = Math.toRadians(to!!.latitude)
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val y = sin(dLng) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
        val heading = Math.toDegrees(atan2(y, x))
        return if (heading >= 180.0) heading - 360.0 else heading
    }
}
