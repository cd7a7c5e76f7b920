// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer of the Google Maps
// Android utility library (android-maps-utils). Puts each item on the GoogleMap as a marker titled
// with the item's title and snippet, after letting onBeforeClusterItemRendered set its options,
// and calls onClusterItemRendered with the new marker. An item keeps its marker (and the icon a
// subclass later sets on it) until it leaves the ClusterManager or the marker leaves the map.
// Items are never grouped, so no cluster marker is made and getCluster finds none.
package com.google.maps.android.clustering.view

import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

open class DefaultClusterRenderer<T : ClusterItem>(
    context: Context?,
    private val map: GoogleMap?,
    clusterManager: ClusterManager<T>?
) {

    // Read from image loaders' threads too (getClusterItem), so every use holds its lock.
    private val markersByItem = LinkedHashMap<T, Marker>()

    protected open fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions?) {
    }

    protected open fun onClusterItemRendered(clusterItem: T?, marker: Marker?) {
    }

    /** The color of a cluster marker of this many items: from blue for small to red for big. */
    protected open fun getColor(clusterSize: Int): Int {
        val hue = 220f - 220f * minOf(clusterSize, 300) / 300f
        return Color.HSVToColor(floatArrayOf(hue, 1f, 0.6f))
    }

    /** The cluster a cluster marker shows; items are never grouped, so always null. */
    fun getCluster(marker: Marker?): Cluster<T>? = null

    /** The item a marker shows, or null when the marker is not one of this renderer's. */
    fun getClusterItem(marker: Marker?): T? = synchronized(markersByItem) {
        markersByItem.entries.firstOrNull { it.value === marker }?.key
    }

    /** The marker showing an item, or null when it is not on the map. */
    fun getMarker(item: T?): Marker? {
        if (item == null) return null
        return synchronized(markersByItem) { markersByItem[item] }
    }

    internal fun render(items: List<T>) {
        val map = map ?: return
        val wanted = HashSet(items)
        synchronized(markersByItem) {
            val entries = markersByItem.entries.iterator()
            while (entries.hasNext()) {
                val entry = entries.next()
                if (entry.key !in wanted || !entry.value.isOnMap) {
                    entry.value.remove()
                    entries.remove()
                }
            }
        }
        for (item in items) {
            if (getMarker(item) != null) continue
            val options = MarkerOptions().position(item.getPosition()).title(item.getTitle()).snippet(item.getSnippet())
            onBeforeClusterItemRendered(item, options)
            val marker = map.addMarker(options)
            synchronized(markersByItem) { markersByItem[item] = marker }
            onClusterItemRendered(item, marker)
        }
    }

    internal fun removeAll() {
        synchronized(markersByItem) {
            markersByItem.values.forEach { it.remove() }
            markersByItem.clear()
        }
    }
}
