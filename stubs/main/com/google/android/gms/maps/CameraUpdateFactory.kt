// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps SDK for Android
// (Play services maps): makes the CameraUpdates the app passes to moveCamera/animateCamera.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object CameraUpdateFactory {

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng?, zoom: Float): CameraUpdate =
        CameraUpdate(requireNotNull(latLng) { "latLng must not be null" }, zoom, null, 0)

    /** Fits the bounds in the map with [padding] pixels free on each side. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds?, padding: Int): CameraUpdate =
        CameraUpdate(null, null, requireNotNull(bounds) { "bounds must not be null" }, padding)
}
