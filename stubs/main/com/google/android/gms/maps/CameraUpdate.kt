// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK for Android (Play
// services maps): a camera move made by CameraUpdateFactory, turned into the new CameraPosition
// when GoogleMap.moveCamera/animateCamera applies it.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.min

class CameraUpdate internal constructor(
    private val target: LatLng?,
    private val zoom: Float?,
    private val bounds: LatLngBounds?,
    private val padding: Int
) {

    /**
     * The camera after this update, from the current one and the map's size in pixels. Bounds
     * are fitted in the map less the padding on each side, on the Web-Mercator map whose whole
     * world is 256 dp wide at zoom 0.
     */
    internal fun positionFrom(current: CameraPosition, widthPx: Int, heightPx: Int, density: Float): CameraPosition {
        if (bounds != null) {
            val width = (widthPx - 2 * padding).coerceAtLeast(1)
            val height = (heightPx - 2 * padding).coerceAtLeast(1)
            val worldPx = 256.0 * density
            val lngSpan = bounds.northeast.longitude - bounds.southwest.longitude
            val ySpan = LatLngBounds.mercatorY(bounds.northeast.latitude) - LatLngBounds.mercatorY(bounds.southwest.latitude)
            val zoomX = if (lngSpan > 0) log2(width * 360.0 / (worldPx * lngSpan)) else MAX_ZOOM.toDouble()
            val zoomY = if (ySpan > 0) log2(height * 2 * PI / (worldPx * ySpan)) else MAX_ZOOM.toDouble()
            return CameraPosition(bounds.center, clampZoom(min(zoomX, zoomY).toFloat()))
        }
        return CameraPosition(target ?: current.target, clampZoom(zoom ?: current.zoom))
    }

    private fun log2(value: Double): Double = ln(value) / ln(2.0)

    companion object {
        internal const val MIN_ZOOM = 2f
        internal const val MAX_ZOOM = 21f

        internal fun clampZoom(zoom: Float): Float = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
    }
}
