// Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps SDK for Android (Play
// services maps): the map's on-screen controls, kept as flags (no controls are drawn).
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled: Boolean = true
    var isMapToolbarEnabled: Boolean = true
}
