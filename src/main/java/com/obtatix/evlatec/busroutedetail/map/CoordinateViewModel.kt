/*
 * Route points ready for the map, split into going and return lists.
 */
package com.obtatix.evlatec.busroutedetail.map

import com.google.android.gms.maps.model.LatLng

class CoordinateViewModel (

        val coordinatesGoing: List<LatLng>,
        val coordinatesReturn: List<LatLng>
)
