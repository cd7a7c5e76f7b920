// Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps SDK for Android
// (Play services maps): where the camera looks (target) and its zoom level.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
