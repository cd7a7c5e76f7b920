// Stand-in for com.google.maps.android.clustering.ClusterManager of the Google Maps Android utility
// library (android-maps-utils). Keeps the items; cluster() has the renderer put each item on the
// GoogleMap as its own marker (no grouping: every cluster is one item). Usable as the map's
// camera-idle listener (re-renders) and marker-click listener (a tap on an item's marker goes to
// the OnClusterItemClickListener).
package com.google.maps.android.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.view.DefaultClusterRenderer

open class ClusterManager<T : ClusterItem>(private val context: Context?, private val map: GoogleMap?) :
    GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    private val itemSet = LinkedHashSet<T>()

    private var currentRenderer: DefaultClusterRenderer<T> = DefaultClusterRenderer(context, map, this)

    /** The items added and not removed, in the order they were added. */
    val items: List<T>
        get() = ArrayList(itemSet)

    /** Setting a renderer takes the old one's markers off the map; null restores the default. */
    var renderer: DefaultClusterRenderer<T>?
        get() = currentRenderer
        set(value) {
            currentRenderer.removeAll()
            currentRenderer = value ?: DefaultClusterRenderer(context, map, this)
        }

    var clusterItemClickListener: OnClusterItemClickListener<T>? = null
        private set

    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<T>?) {
        clusterItemClickListener = listener
    }

    /** The map shows the change after the next cluster(). */
    fun addItem(item: T?) {
        if (item != null) itemSet.add(item)
    }

    fun removeItem(item: T?) {
        if (item != null) itemSet.remove(item)
    }

    fun clearItems() {
        itemSet.clear()
    }

    /** Brings the map's markers in line with the items, at once. */
    fun cluster() {
        currentRenderer.render(ArrayList(itemSet))
    }

    override fun onCameraIdle() {
        cluster()
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        val item = currentRenderer.getClusterItem(marker) ?: return false
        return clusterItemClickListener?.onClusterItemClick(item) ?: false
    }

    interface OnClusterItemClickListener<T : ClusterItem> {
        /** True when the tap was handled. */
        fun onClusterItemClick(item: T?): Boolean
    }
}
