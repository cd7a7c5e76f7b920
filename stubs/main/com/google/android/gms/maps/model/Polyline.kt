// Stand-in for com.google.android.gms.maps.model.Polyline of the Google Maps SDK for Android (Play
// services maps): a line on a GoogleMap, made by GoogleMap.addPolyline. Nothing is drawn; the line
// keeps its points, width and color so a run can read them.
package com.google.android.gms.maps.model

class Polyline internal constructor(options: PolylineOptions) {

    val points: List<LatLng> = options.points
    val width: Float = options.width
    val color: Int = options.color

    override fun toString(): String = "Polyline(${points.size} points)"
}
