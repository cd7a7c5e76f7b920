// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps SDK for Android
// (Play services maps): receives the GoogleMap from SupportMapFragment.getMapAsync.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}
