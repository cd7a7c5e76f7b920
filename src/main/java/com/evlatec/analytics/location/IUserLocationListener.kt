/*
 * Contract for receiving location updates and reading back the most recent one.
 */
package com.evlatec.analytics.location

import android.location.Location

interface IUserLocationListener {
    fun userLocationUpdated(userLocation: Location)
    fun getLastUserLocation() : Location?
}
