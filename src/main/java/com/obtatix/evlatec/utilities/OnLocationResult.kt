/*
 * Callback interface that delivers a user location as a map LatLng.
 */
package com.obtatix.evlatec.utilities

import com.google.android.gms.maps.model.LatLng

interface OnLocationResult {
    fun locationResult(userLocation: LatLng)
}
