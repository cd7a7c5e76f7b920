// Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps SDK for Android
// (Play services maps), whose map needs Google Play services. A plain fragment (usable from a
// layout's <fragment android:name="com.google.android.gms.maps.SupportMapFragment"/>) whose view
// is an empty FrameLayout; getMapAsync hands its one GoogleMap to the callback on the main thread
// once the fragment's view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {

    /** This fragment's map, also what getMapAsync hands out; a run may read it directly. */
    val googleMap: GoogleMap = GoogleMap(this)

    private val pendingCallbacks = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (pendingCallbacks.isNotEmpty()) deliverLater()
    }

    /** Must be called on the main thread, as with the real map. */
    fun getMapAsync(callback: OnMapReadyCallback?) {
        requireNotNull(callback) { "callback must not be null" }
        pendingCallbacks.add(callback)
        if (view != null) deliverLater()
    }

    private fun deliverLater() {
        Handler(Looper.getMainLooper()).post {
            // A callback whose fragment lost its view meanwhile waits for the next view.
            if (view != null) {
                val callbacks = ArrayList(pendingCallbacks)
                pendingCallbacks.clear()
                callbacks.forEach { it.onMapReady(googleMap) }
            }
        }
    }
}
