// Stand-in for com.google.android.gms.location.LocationResult of Google Play services location
// (fused location): the locations of one update, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(locations: List<Location>) {

    val locations: List<Location> = ArrayList(locations)

    init {
        require(locations.isNotEmpty()) { "a LocationResult needs a location" }
    }

    /** The newest location. */
    val lastLocation: Location
        get() = locations.last()

    override fun toString(): String = "LocationResult[locations: $locations]"
}
