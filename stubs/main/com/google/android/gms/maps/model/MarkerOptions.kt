// Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps SDK for Android
// (Play services maps): the builder of a marker passed to GoogleMap.addMarker.
package com.google.android.gms.maps.model

/**
 * This stub keeps only these options. The library's MarkerOptions also takes alpha, draggable,
 * visible and zIndex.
 */
class MarkerOptions {

    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var rotation: Float = 0f
        private set
    var isFlat: Boolean = false
        private set
    var anchorU: Float = 0.5f
        private set
    var anchorV: Float = 1f
        private set

    fun position(latLng: LatLng?): MarkerOptions {
        requireNotNull(latLng) { "latlng cannot be null - a position is required." }
        position = latLng
        return this
    }

    fun title(title: String?): MarkerOptions {
        this.title = title
        return this
    }

    fun snippet(snippet: String?): MarkerOptions {
        this.snippet = snippet
        return this
    }

    fun icon(icon: BitmapDescriptor?): MarkerOptions {
        this.icon = icon
        return this
    }

    fun rotation(rotation: Float): MarkerOptions {
        this.rotation = rotation
        return this
    }

    fun flat(flat: Boolean): MarkerOptions {
        isFlat = flat
        return this
    }

    fun anchor(u: Float, v: Float): MarkerOptions {
        anchorU = u
        anchorV = v
        return this
    }
}
