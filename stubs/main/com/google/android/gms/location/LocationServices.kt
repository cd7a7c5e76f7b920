// Stand-in for com.google.android.gms.location.LocationServices of Google Play services location
// (fused location), which needs Google Play services: hands out a FusedLocationProviderClient
// backed by Android's own LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}
