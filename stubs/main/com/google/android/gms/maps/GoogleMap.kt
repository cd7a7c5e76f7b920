// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK for Android (Play
// services maps), whose renderer needs Google Play services. Nothing is drawn: the map keeps the
// markers, lines, camera, settings and listeners the app gives it, so a run can read them, and a
// run simulates a tap, a long press or a pan by calling the stored listener (mapClickListener,
// mapLongClickListener, markerClickListener, cameraMoveStartedListener, cameraIdleListener).
// Camera moves take effect at once (no animation); after each the move-started listener and then
// the camera-idle listener are called, as long as the map's view exists.
package com.google.android.gms.maps

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor(private val host: SupportMapFragment) {

    private val markerList = ArrayList<Marker>()
    private val polylineList = ArrayList<Polyline>()

    /** The markers on the map now, oldest first. */
    val markers: List<Marker>
        get() = ArrayList(markerList)

    /** The lines on the map now, oldest first. */
    val polylines: List<Polyline>
        get() = ArrayList(polylineList)

    /** Where the camera is; the map opens on (0, 0) at the farthest zoom. */
    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), CameraUpdate.MIN_ZOOM)
        private set

    /** The blue my-location dot (not drawn). */
    var isMyLocationEnabled: Boolean = false

    val uiSettings: UiSettings = UiSettings()

    var cameraIdleListener: OnCameraIdleListener? = null
        private set
    var cameraMoveStartedListener: OnCameraMoveStartedListener? = null
        private set
    var mapClickListener: OnMapClickListener? = null
        private set
    var mapLongClickListener: OnMapLongClickListener? = null
        private set
    var markerClickListener: OnMarkerClickListener? = null
        private set
    var mapLoadedCallback: OnMapLoadedCallback? = null
        private set

    fun addMarker(options: MarkerOptions?): Marker {
        val marker = Marker(this, requireNotNull(options) { "MarkerOptions must not be null" })
        markerList.add(marker)
        return marker
    }

    fun addPolyline(options: PolylineOptions?): Polyline {
        val polyline = Polyline(requireNotNull(options) { "PolylineOptions must not be null" })
        polylineList.add(polyline)
        return polyline
    }

    /** Removes every marker and line. */
    fun clear() {
        markerList.forEach { it.isOnMap = false }
        markerList.clear()
        polylineList.clear()
    }

    internal fun removeMarker(marker: Marker) {
        marker.isOnMap = false
        markerList.remove(marker)
    }

    fun moveCamera(update: CameraUpdate?) {
        applyCamera(update)
    }

    fun animateCamera(update: CameraUpdate?) {
        applyCamera(update)
    }

    private fun applyCamera(update: CameraUpdate?) {
        requireNotNull(update) { "CameraUpdate must not be null" }
        val resources = host.context?.resources ?: Resources.getSystem()
        val metrics = resources.displayMetrics
        val view = host.view
        // Before layout the map is taken to fill the screen.
        val width = if (view != null && view.width > 0) view.width else metrics.widthPixels
        val height = if (view != null && view.height > 0) view.height else metrics.heightPixels
        cameraPosition = update.positionFrom(cameraPosition, width, height, metrics.density)
        if (host.view == null) return
        cameraMoveStartedListener?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        cameraIdleListener?.onCameraIdle()
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        cameraMoveStartedListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) {
        mapLongClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    /** The map counts as loaded once the main thread is free: the callback is posted there. */
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback?) {
        mapLoadedCallback = callback
        if (callback != null) {
            Handler(Looper.getMainLooper()).post {
                if (mapLoadedCallback === callback && host.view != null) callback.onMapLoaded()
            }
        }
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng?)
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng?)
    }

    fun interface OnMarkerClickListener {
        /** True when the tap was handled. */
        fun onMarkerClick(marker: Marker?): Boolean
    }

    fun interface OnMapLoadedCallback {
        fun onMapLoaded()
    }
}
