// Stand-in for com.google.maps.android.clustering.Cluster of the Google Maps Android utility
// library (android-maps-utils): a group of items drawn as one marker.
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface Cluster<T : ClusterItem> {
    val position: LatLng
    val items: Collection<T>
    val size: Int
}
