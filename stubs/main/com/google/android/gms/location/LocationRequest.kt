// Stand-in for com.google.android.gms.location.LocationRequest of Google Play services location
// (fused location): how accurate and how often the location updates asked for are. Settable as
// properties (priority = ...) or with the chained setters (setPriority(...).setInterval(...)).
package com.google.android.gms.location

class LocationRequest private constructor() {

    // The property setters get other JVM names so they cannot clash with the chained setters.
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY
        @JvmName("assignPriority") set

    /** Wished time between updates, in milliseconds. */
    var interval: Long = 60 * 60 * 1000L
        @JvmName("assignInterval") set

    /** Shortest time between updates, in milliseconds. */
    var fastestInterval: Long = 10 * 60 * 1000L
        @JvmName("assignFastestInterval") set

    fun setPriority(priority: Int): LocationRequest {
        this.priority = priority
        return this
    }

    fun setInterval(millis: Long): LocationRequest {
        interval = millis
        return this
    }

    fun setFastestInterval(millis: Long): LocationRequest {
        fastestInterval = millis
        return this
    }

    override fun toString(): String =
        "LocationRequest[priority=$priority, interval=$interval, fastestInterval=$fastestInterval]"

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
