// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK for Android
// (Play services maps): a marker image, kept as the drawable resource id or the bitmap it came from
// so a run can tell which icon a marker shows.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(
    /** The drawable resource id, 0 when the image is a bitmap. */
    val resourceId: Int,
    val bitmap: Bitmap?
) {
    override fun toString(): String =
        if (bitmap != null) "BitmapDescriptor(bitmap ${bitmap.width}x${bitmap.height})" else "BitmapDescriptor(resource $resourceId)"
}
