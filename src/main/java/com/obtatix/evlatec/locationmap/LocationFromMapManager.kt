/*
 * Reverse-geocodes a coordinate into at most one address in the device locale, returning an empty
 * list whenever geocoding throws.
 */
package com.obtatix.evlatec.locationmap

import android.content.Context
import android.location.Address
import android.location.Geocoder

import com.google.android.gms.maps.model.LatLng

import java.util.Locale

class LocationFromMapManager(val context: Context) {

    fun getAddressFromLocation(location: LatLng): List<Address> {
        var addresses = emptyList<Address>()
        try {
            val geocoder = Geocoder(context, Locale.getDefault())
            addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return addresses
    }

}
