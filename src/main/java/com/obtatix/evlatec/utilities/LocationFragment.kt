/*
 * Base fragment that keeps a device location fed by fused location updates while it is resumed.
 * onCreate prepares the preferences, the client and a callback that stores each fix in
 * userLocation and forwards it to onLocationResult. onResume first checks the fine-location
 * permission and then whether GPS or network location is on, and starts updates only when both
 * pass; onPause removes them. Permission answers come back through onRequestPermissionsResult, and
 * a stored preference flag decides whether a later resume asks the system again or shows a dialog
 * leading to the app's settings.
 */
package com.obtatix.evlatec.utilities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.obtatix.evlatec.R
import com.fasterxml.jackson.annotation.JacksonInject
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng

/**
 * Preference file and key for the flag that switches permission handling from the system prompt to
 * the settings dialog.
 */
private const val PREF_NAME = "com.sazmovil.fragment.location"
private const val SHOW_PERMISSION_DIALOG = "show_permission_dialog"
private const val PERMISSION_CODE = 1
/**
 * Both intervals are in milliseconds, so updates are requested about every two seconds and
 * accepted no faster than that.
 */
private const val UPDATE_INTERVAL = 2000L
private const val FASTEST_INTERVAL = 2000L

open class LocationFragment : Fragment() {

    private var locationManager: LocationManager? = null
    private lateinit var locationCallback: LocationCallback
    var userLocation: LatLng? = null

    private var locationrequest: LocationRequest? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    @set:JacksonInject
    var onLocationResult: OnLocationResult? = null

    /**
     * True when at least one of the GPS or network providers is enabled; each read queries the
     * system service again.
     */
    private val isLocationEnabled: Boolean
        get() {
            locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return when {
                !locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> false
                else -> true
            }
        }

    private val isPermissionEnable: Boolean
        get() = ContextCompat.checkSelfPermission(context!!,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED


    /**
     * All lateinit fields are set here, so the permission, location and update methods rely on
     * onCreate having run first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = context!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult != null) {
                    // Only the last fix of a batch is kept, and the listener is told only if one
                    // has been set.
                    userLocation = LatLng(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude)
                    if (onLocationResult != null) {
                        onLocationResult!!.locationResult(userLocation!!)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested under this code, so only the first result is read. An
        // interrupted request gives no result.
        if (requestCode == PERMISSION_CODE && grantResults.isNotEmpty()) onLocationPermissionResult(grantResults[0])
    }

    private fun onLocationPermissionResult(permissionResult: Int) {
        when {
            // A denial for which the system no longer offers a rationale sets the flag, so later
            // resumes show the settings dialog instead of requesting again.
            permissionResult == PackageManager.PERMISSION_DENIED &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                editor.putBoolean(SHOW_PERMISSION_DIALOG, true).apply()
            }
            // A grant starts updates at once, without the location-services check that onResume
            // performs.
            permissionResult == PackageManager.PERMISSION_GRANTED -> startLocationUpdates()
        }
    }

    override fun onResume() {
        super.onResume()
        // The && short-circuits, so the location-services check and its dialog run only once
        // permission is granted.
        if (checkPermission() && checkLocation()) startLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        // Removing the callback here pairs with starting it in onResume, so no updates arrive
        // while the fragment is paused.
        stopLocationUpdates()
    }

    @SuppressLint("MissingPermission")
    protected fun startLocationUpdates() {
        locationrequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL)
        fusedLocationClient.requestLocationUpdates(locationrequest, locationCallback, null)
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun checkLocation(): Boolean {
        // The dialog is shown, but false is still returned, so updates wait for a later resume
        // after the user changes the setting.
        if (!isLocationEnabled) requestLocationDialog(context!!)
        return isLocationEnabled
    }

    private fun checkPermission(): Boolean {
        // Once the flag is set, the system prompt is skipped and the settings dialog is shown on
        // every resume while the permission is still not granted.
        if (!isPermissionEnable && sharedPreferences.getBoolean(SHOW_PERMISSION_DIALOG, false)) {
            requestPermisionDialog(context)
        } else if (!isPermissionEnable && !sharedPreferences.getBoolean(SHOW_PERMISSION_DIALOG, false)) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_CODE)
        }
        // Right after a request this is still false, because the answer arrives later through
        // onRequestPermissionsResult.
        return isPermissionEnable
    }

    fun requestPermisionDialog(context: Context?) {
        context?.run {
            val builder = AlertDialog.Builder(this)
            // Not cancelable, so the only way to leave the dialog is the button that opens this
            // app's details screen in system settings.
            builder.setTitle(getString(R.string.enable_permission))
                    .setMessage(getString(R.string.need_your_permission))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.settings)
                    ) { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                        // The new-task flag lets the intent start from any context passed in, not
                        // only an activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
            builder.show()
        }
    }

    fun requestLocationDialog(context: Context?) {
        context?.run {
            val builder = AlertDialog.Builder(this)
            // Same pattern as the permission dialog, but the button opens the system
            // location-source settings.
            builder.setTitle(getString(R.string.location_settings))
                    .setMessage(getString(R.string.enable_location_settings))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.settings)
                    ) { _, _ ->
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
            builder.show()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): LocationFragment = LocationFragment()
    }
}
