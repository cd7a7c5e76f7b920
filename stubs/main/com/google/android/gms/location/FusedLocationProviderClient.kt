// Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play services
// location (fused location), which needs Google Play services. Backed by Android's own
// LocationManager, so a run sets the device location the Android way (under Robolectric:
// ShadowLocationManager.simulateLocation / setLastKnownLocation):
// - lastLocation is the newest last-known location of the GPS, network and fused providers (null
//   when there is none), as a completed Task;
// - requestLocationUpdates listens to those providers (GPS only for PRIORITY_HIGH_ACCURACY) on the
//   given looper (the caller's, or the main one, when null) and hands every location to the
//   callback as a LocationResult; removeLocationUpdates stops that.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listeners = HashMap<LocationCallback, LocationListener>()

    val lastLocation: Task<Location>
        get() {
            val source = TaskCompletionSource<Location>()
            try {
                source.setResult(
                    providers(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .mapNotNull { locationManager.getLastKnownLocation(it) }
                        .maxByOrNull { it.time }
                )
            } catch (e: SecurityException) {
                source.setException(e)
            }
            return source.task
        }

    fun requestLocationUpdates(request: LocationRequest?, callback: LocationCallback?, looper: Looper?): Task<Void> {
        requireNotNull(request) { "request must not be null" }
        requireNotNull(callback) { "callback must not be null" }
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        val source = TaskCompletionSource<Void>()
        try {
            // Every location goes to the callback: the intervals are wishes, not filters here.
            providers(request.priority).forEach {
                locationManager.requestLocationUpdates(it, 0L, 0f, listener, looper ?: Looper.myLooper() ?: Looper.getMainLooper())
            }
            listeners[callback] = listener
            source.setResult(null)
        } catch (e: SecurityException) {
            locationManager.removeUpdates(listener)
            source.setException(e)
        }
        return source.task
    }

    fun removeLocationUpdates(callback: LocationCallback?): Task<Void> {
        if (callback != null) listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        val source = TaskCompletionSource<Void>()
        source.setResult(null)
        return source.task
    }

    /** The device's providers a request of this priority uses. */
    private fun providers(priority: Int): List<String> {
        val wanted = if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
        else
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
        val existing = locationManager.allProviders
        return wanted.filter { it in existing }
    }
}
