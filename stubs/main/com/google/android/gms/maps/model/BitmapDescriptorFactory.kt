// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Google Maps SDK for
// Android (Play services maps): makes marker images from a drawable resource or a bitmap.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {

    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId, null)

    @JvmStatic
    fun fromBitmap(image: Bitmap?): BitmapDescriptor {
        requireNotNull(image) { "image must not be null" }
        return BitmapDescriptor(0, image)
    }
}
