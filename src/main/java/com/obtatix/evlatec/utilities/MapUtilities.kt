/*
 * Draws a route on a map as a single polyline of width 10 in the given color. It also widens the
 * caller's bounds builder to cover every point, so a camera can later be fitted to the route.
 * Every fifth point after the first gets an arrow marker rotated to the heading from the point
 * before it.
 */
package com.obtatix.evlatec.utilities

import com.obtatix.evlatec.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil

private const val DRAW_ARROW_EATCH_TIMES = 5

class MapUtilities {

    companion object {

        /**
         * Points go into the line and the bounds in list order; an empty list gives an empty
         * polyline.
         */
        fun drawRoute(googleMap: GoogleMap, color: Int, coordenates: List<LatLng>,
                      builder: LatLngBounds.Builder): Polyline {

            val polylineOptions = PolylineOptions().width(10F).color(color)

            var previous: LatLng? = null

            coordenates.indices.forEach {
                // Index 0 gets no arrow because previous is still null; with 12 points, arrows
                // land on indices 5 and 10, pointing from indices 4 and 9.
                if (it % DRAW_ARROW_EATCH_TIMES == 0) {
                    if (previous != null && it != coordenates.size) {
                        //calculate head angle to rotate arrow
                        googleMap.addMarker(MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_orientation_arrow))
                                .position(coordenates[it])
                                .rotation(SphericalUtil.computeHeading(previous, coordenates[it]).toFloat()))
                    }
                }

                polylineOptions.add(coordenates[it])
                builder.include(coordenates[it])
                // Kept so that the next arrow's heading is computed from the point just before it.
                previous = coordenates[it]
            }
            return googleMap.addPolyline(polylineOptions)
        }
    }
}
