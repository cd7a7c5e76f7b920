/*
 * Checks how RouteCoordinateData turns leg strings and one stop string into lines and end points
 * for legs A and B. Each leg string holds "lat,lng" points joined by "/", and the stop string
 * holds "lat,lng,name" entries.
 */
package com.obtatix.evlatec.searchroute.markermap

import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RouteCoordinateDataTest {

    @Test
    fun oneLegGivesItsLineAndBothEndsOnly() {
        val data = RouteCoordinateData(listOf("20.652,-103.35/20.655,-103.3502/20.66,-103.35"),
            "20.652,-103.35,Central Sur/20.66,-103.35,Juárez y Hidalgo")
        assertEquals(listOf(LatLng(20.652, -103.35), LatLng(20.655, -103.3502), LatLng(20.66, -103.35)), data.routeCoordinatesA)
        // With one leg, leg B has an empty line and null end points, and both stops go to leg A.
        assertEquals(emptyList<LatLng>(), data.routeCoordinatesB)
        assertEquals(PointData(20.652, -103.35, "Central Sur"), data.startPointA)
        assertEquals(PointData(20.66, -103.35, "Juárez y Hidalgo"), data.endPointA)
        assertNull(data.startPointB)
        assertNull(data.endPointB)
    }

    @Test
    fun twoLegsGiveBothLinesAndFourStops() {
        // Four stops fill the start and end of A, then of B, in order. The last stop ends in a
        // comma, which gives an empty name.
        val data = RouteCoordinateData(listOf("20.66,-103.36/20.66,-103.35", "20.6594,-103.35/20.67,-103.3503"),
            "20.66,-103.36,A/20.66,-103.35,B/20.6594,-103.35,C/20.67,-103.3503,")
        assertEquals(listOf(LatLng(20.66, -103.36), LatLng(20.66, -103.35)), data.routeCoordinatesA)
        assertEquals(listOf(LatLng(20.6594, -103.35), LatLng(20.67, -103.3503)), data.routeCoordinatesB)
        assertEquals(listOf(PointData(20.66, -103.36, "A"), PointData(20.66, -103.35, "B"),
            PointData(20.6594, -103.35, "C"), PointData(20.67, -103.3503, "")),
            listOf(data.startPointA, data.endPointA, data.startPointB, data.endPointB))
        // Null inputs give empty lines and null points rather than an error.
        val empty = RouteCoordinateData(null, null)
        assertEquals(listOf(emptyList<LatLng>(), emptyList()), listOf(empty.routeCoordinatesA, empty.routeCoordinatesB))
        assertNull(empty.startPointA)
    }
}
