// Stand-in for com.google.android.gms.maps.model.PolylineOptions of the Google Maps SDK for Android
// (Play services maps): the builder of a line passed to GoogleMap.addPolyline.
package com.google.android.gms.maps.model

class PolylineOptions {

    private val pointList = ArrayList<LatLng>()

    val points: List<LatLng>
        get() = ArrayList(pointList)
    var width: Float = 10f
        private set
    var color: Int = 0xff000000.toInt()
        private set

    fun add(point: LatLng?): PolylineOptions {
        pointList.add(requireNotNull(point) { "point must not be null" })
        return this
    }

    fun width(width: Float): PolylineOptions {
        this.width = width
        return this
    }

    fun color(color: Int): PolylineOptions {
        this.color = color
        return this
    }
}
