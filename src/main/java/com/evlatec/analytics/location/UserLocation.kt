/*
 * Wraps the fused location provider so it hands out a client only when fine-location permission is
 * granted and a GPS or network provider is on. It can also run a high-accuracy update request.
 * That request's callback caches the fix in userLocation, forwards it to the optional listener,
 * and then unregisters itself through stopLocationUpdates. The class also implements the listener
 * interface itself, so callers can push a location in or read the cached one back.
 */
package com.evlatec.analytics.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class UserLocation(val context: Context, val locationListener : IUserLocationListener?) : IUserLocationListener {

    private lateinit var locationCallback: LocationCallback
    private val UPDATE_INTERVAL: Long = 2000
    private val FASTEST_INTERVAL = 2000L // = 2 seconds
    private var userLocation: Location? = null
    private var locationrequest : LocationRequest? = null
    var fusedLocationClient : FusedLocationProviderClient

    init {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    }
    private lateinit var locationManager: LocationManager

    /**
     * Assigns locationManager on every call, so that lateinit field is set only once this has run;
     * the result is true if either provider is on.
     */
    private fun isLocationEnabled(): Boolean {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun isPermissionEnable() : Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns null when permission is missing or both providers are off, which lets
     * HitManager.Builder fall back to saving without a location.
     */
    fun getLocationClient() : FusedLocationProviderClient? {
        if (isPermissionEnable() && isLocationEnabled()){
            return fusedLocationClient
        }

        return null
    }

    private fun startLocationUpdates() {

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return
                userLocation = locationResult.lastLocation
                if (locationListener != null) {
                    locationListener.userLocationUpdated(userLocation!!)
                }
                // Removing the callback here makes each request deliver one result rather than a
                // stream every 2 seconds.
                stopLocationUpdates()
            }
        }

        locationrequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = UPDATE_INTERVAL
            fastestInterval = FASTEST_INTERVAL
        }

        fusedLocationClient.requestLocationUpdates(
            locationrequest,
            locationCallback,
            null
        )
    }


    /**
     * Does nothing when startLocationUpdates has never run, as locationCallback is then unset.
     */
    fun stopLocationUpdates() {
        if (::locationCallback.isInitialized) fusedLocationClient.removeLocationUpdates(locationCallback)
    }


    /**
     * Returns only what the callback or userLocationUpdated stored, and null until one of them has
     * run.
     */
    override fun getLastUserLocation(): Location? {
        return userLocation
    }

    override fun userLocationUpdated(userLocation: Location) {
        this.userLocation = userLocation
    }

}
