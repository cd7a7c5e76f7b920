// Stand-in for com.google.android.gms.location.LocationCallback of Google Play services location
// (fused location): receives the updates asked for with requestLocationUpdates.
package com.google.android.gms.location

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {
    }
}
