// Stand-in for com.google.maps.android.clustering.ClusterItem of the Google Maps Android utility
// library (android-maps-utils): an item a ClusterManager puts on the map. The app's view models
// implement these as functions (override fun getPosition(): LatLng ...).
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface ClusterItem {
    fun getPosition(): LatLng
    fun getTitle(): String?
    fun getSnippet(): String?
}
