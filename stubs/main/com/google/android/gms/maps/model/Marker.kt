// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK for Android (Play
// services maps): a marker on a GoogleMap, made by GoogleMap.addMarker from its MarkerOptions.
// Nothing is drawn; the marker keeps what it shows so a run can read it.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {

    val position: LatLng = requireNotNull(options.position) { "Position must be specified" }
    val title: String? = options.title
    val snippet: String? = options.snippet
    val rotation: Float = options.rotation
    val isFlat: Boolean = options.isFlat
    val anchorU: Float = options.anchorU
    val anchorV: Float = options.anchorV

    // Written from an image loader's thread too (CustomClusterRenderer's downloads).
    @Volatile
    private var currentIcon: BitmapDescriptor? = options.icon

    /** The icon shown now; null is the map's default pin. */
    val icon: BitmapDescriptor?
        get() = currentIcon

    /** False once removed, by remove() or GoogleMap.clear(). */
    @Volatile
    var isOnMap: Boolean = true
        internal set

    fun setIcon(icon: BitmapDescriptor?) {
        currentIcon = icon
    }

    fun remove() {
        map.removeMarker(this)
    }

    override fun toString(): String = "Marker(title=$title, position=$position)"
}
