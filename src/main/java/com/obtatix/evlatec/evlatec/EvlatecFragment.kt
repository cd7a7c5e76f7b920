/*
 * Shows the city map screen: a Google map whose company, place and address markers are grouped by
 * a ClusterManager and drawn by CustomClusterRenderer, with a child MarkerDetailFragment for the
 * selected marker. onCreate builds the presenter and preferences. onViewCreated wires the toolbar,
 * search field and buttons and requests the map. onMapReady creates the cluster manager once,
 * registers the listeners and asks the presenter for the city's markers, which arrive through
 * loadMarkers and replace every cluster item. A long press reverse-geocodes the point in an
 * AddressAsycnTask and shows one extra address marker, held in evlatecMarkerView until another
 * action removes it.
 */
package com.obtatix.evlatec.evlatec

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.obtatix.evlatec.R
import com.obtatix.evlatec.cities.EvlatecPresenter
import com.obtatix.evlatec.cities.IEvlatecPresenter
import com.obtatix.evlatec.cities.IEvlatecView
import com.obtatix.evlatec.main.IMainView
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.markerdetail.MarkerDetailFragment
import com.obtatix.evlatec.searchroute.SearchRouteActivity
import com.obtatix.evlatec.searchroute.USER_LOCATION
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.utilities.AddressAsycnTask
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.LocationFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.clustering.ClusterManager

import java.util.ArrayList

// Estatic fields
val DEFAULT_ZOOM = 15F

/**
 * Zoom used when centering on the user, closer than the city zoom of 15.
 */
val USER_LOCATION_ZOOM = 18F

/**
 * Milliseconds for the toolbar and detail panel fade when the camera starts or stops moving.
 */
val DURATION_OF_ALPHA_ANIMATION = 300L

/**
 * A simple [Fragment] subclass.
 * Use the [EvlatecFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class EvlatecFragment : LocationFragment(), IEvlatecView, OnMapReadyCallback,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraIdleListener,
    ClusterManager.OnClusterItemClickListener<MarkerViewModel>,
    GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {

    private lateinit var evlatecPresenter: IEvlatecPresenter
    private lateinit var userPreferences: UserPreferences

    /**
     * The single temporary marker added through showCustomMarker. It sits in the cluster manager
     * beside the city markers and is removed by hideMarkerDetail, by a cluster item click or by
     * the next custom marker.
     */
    private var evlatecMarkerView: MarkerViewModel? = null

    /**
     * Set in onAttach and cleared in onDetach, so the voice button only reaches the activity while
     * the fragment is attached.
     */
    private var mainListener: IMainView? = null

    private var markerDetailFragment: MarkerDetailFragment? = null

    private var mapView: View? = null
    private var googleMap: GoogleMap? = null
    /**
     * Null until the first onMapReady; loadMarkers skips its work while it is null.
     */
    private var clusterManager: ClusterManager<MarkerViewModel>? = null
    private var mapRenderer: CustomClusterRenderer? = null

    /**
     * The reverse geocoding task from the last long press, cancelled in onPause if it is still
     * running.
     */
    private var addressAsycnTask: AddressAsycnTask? = null

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is given this fragment as its view.
        evlatecPresenter = EvlatecPresenter(context!!, this)
        userPreferences = UserPreferences(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_evlatec, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar_evlatec)
        toolbar.title = ""
        (activity as MainActivity).setupToolbar(toolbar)
        (activity as MainActivity).selectNavigationItem(R.id.evlatec)
        // The destination field opens SearchRouteActivity with the current location only; taps
        // made before a location is known do nothing.
        requireView().findViewById<TextView>(R.id.destination_edit_text).clearFocus()
        requireView().findViewById<TextView>(R.id.destination_edit_text).setOnClickListener {
            if (userLocation != null) {
                startActivity(
                    SearchRouteActivity.newIntent(context!!).putExtra(
                        USER_LOCATION,
                        userLocation
                    )
                )
            }
        }
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Map setup continues asynchronously in onMapReady; mapView holds the map fragment's view.
        mapFragment.getMapAsync(this)
        mapView = mapFragment.view
        toolbar.setOnClickListener {
            hideMarkerDetail()
        }
        requireView().findViewById<FloatingActionButton>(R.id.user_location_button).setOnClickListener {
            hideMarkerDetail()
            showUserLocation()
        }

        requireView().findViewById<AppCompatImageButton>(R.id.evlatec_button).setOnClickListener {
            mainListener?.startVoiceRecognition()
        }
    }

    private fun createMarkerDetailFragment() {
        // Replaces whatever detail fragment is in the container, so each onMapReady installs a
        // fresh instance. commitAllowingStateLoss lets the commit go through even after the state
        // has been saved.
        markerDetailFragment = MarkerDetailFragment.newInstance(R.id.marker_detail_layout)
        childFragmentManager.beginTransaction()
            .replace(
                R.id.marker_detail_layout,
                markerDetailFragment!!
            )
            .commitAllowingStateLoss()
    }

    /**
     * Does nothing until onMapReady has created the detail fragment.
     */
    private fun showMarkerDetail(marker: MarkerViewModel) {
        markerDetailFragment?.showMarkerInfo(marker)
    }

    /**
     * Method that will be called when the fragment is first attached to their
     * [IMainView]. This used to implement the
     * communication between the fragment and their container activity
     *
     * @param context is the interface to communicate the Fragment and their Activity
     * @throws RuntimeException Contact activity must implements [IMainView] interface
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IMainView) {
            mainListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Methos that will be called when the fragment is detached to the [IMainView]
     */
    override fun onDetach() {
        super.onDetach()
        mainListener = null
    }

    override fun onResume() {
        super.onResume()
        // Fetches markers for the saved city on every resume. If the map is not ready yet,
        // loadMarkers ignores the result, and onMapReady asks again.
        evlatecPresenter.retreiveListOfMarkers(userPreferences.getCityID())
    }

    override fun onPause() {
        super.onPause()
        // Disposes whatever DisposableManager holds when the screen is paused.
        DisposableManager.dispose()
        // Cancels only a task that is still running and not already cancelled; the reference is
        // cleared in every case.
        if (addressAsycnTask != null && !addressAsycnTask!!.isCancelled && addressAsycnTask!!.status == AsyncTask.Status.RUNNING)
            addressAsycnTask!!.cancel(true)
        addressAsycnTask = null
    }

    override fun onMapReady(map: GoogleMap?) {
        if (map != null) {
            googleMap = map
            // Moves the camera to the saved city before any markers arrive.
            setupCityLocation()
            createMarkerDetailFragment()

            // The location dot is enabled only if fine location permission is already granted. Its
            // built-in button is hidden because user_location_button recenters the map instead.
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                map.isMyLocationEnabled = true
                map.uiSettings.isMyLocationButtonEnabled = false
            }

            map.uiSettings.isMapToolbarEnabled = false

            // Builds the cluster manager, renderer and listeners only on the first call; later
            // calls reuse them.
            if (clusterManager == null) {
                clusterManager = ClusterManager(context, map)
                mapRenderer = CustomClusterRenderer(activity!!, map, clusterManager!!)
                clusterManager!!.renderer = mapRenderer
                clusterManager!!.setOnClusterItemClickListener(this)
                map.setOnCameraIdleListener(this)
                map.setOnCameraMoveStartedListener(this)
                map.setOnMapClickListener(this)
                map.setOnMapLongClickListener(this)
                // Marker clicks go to the cluster manager, which passes item clicks to
                // onClusterItemClick.
                map.setOnMarkerClickListener(clusterManager)
            }
            // Clears the old items before the markers are requested again.
            clusterManager!!.clearItems()
            evlatecPresenter.retreiveListOfMarkers(userPreferences.getCityID())
        }
    }

    private fun hideMarkerDetail() {
        // Removes the temporary address marker and then reclusters so the map drops it;
        // evlatecMarkerView itself keeps its value.
        if (evlatecMarkerView != null) {
            clusterManager!!.removeItem(evlatecMarkerView)
        }
        markerDetailFragment?.hideMarkerInfo()
        clusterManager!!.cluster()
    }

    override fun onMapClick(location: LatLng?) {
        hideMarkerDetail()
    }

    override fun onMapLongClick(location: LatLng?) {
        if (location != null) {
            // The geocoding runs in an AsyncTask, and its result comes back through
            // onAddressReady, which shows it as the custom marker.
            addressAsycnTask =
                AddressAsycnTask(context!!, object : AddressAsycnTask.OnAddressReadyListener {
                    override fun onAddressReady(marker: MarkerViewModel) {
                        showCustomMarker(marker)
                    }
                })
            addressAsycnTask!!.execute(location)
        }
    }

    @SuppressLint("MissingPermission")
    override fun showCustomMarker(marker: MarkerViewModel) {
        // Removes any previous custom marker first, so at most one is added at a time.
        if (evlatecMarkerView != null) {
            clusterManager?.removeItem(evlatecMarkerView)
        }
        evlatecMarkerView = marker
        clusterManager!!.addItem(evlatecMarkerView)

        showMarkerDetail(evlatecMarkerView!!)
        clusterManager!!.cluster()
        if (googleMap != null) {
            val latLng =
                LatLng(evlatecMarkerView!!.latitude, evlatecMarkerView!!.longitude)
            // Recenters on the marker at the current zoom rather than at a fixed one.
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                latLng,
                googleMap!!.cameraPosition.zoom
            )

            googleMap!!.animateCamera(cameraUpdate)
        }
    }

    /**
     * A null item is left unhandled by returning false. Otherwise any custom address marker is
     * taken out of the cluster manager, the item's detail is shown and the camera centers on the
     * item at the current zoom; returning true marks the click as handled.
     */
    override fun onClusterItemClick(item: MarkerViewModel?): Boolean {
        if (item == null) {
            return false
        }
        if (evlatecMarkerView != null) {
            clusterManager!!.removeItem(evlatecMarkerView)
        }

        showMarkerDetail(item)
        if (googleMap != null) {
            val latLng = LatLng(item.latitude, item.longitude)
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                latLng,
                googleMap!!.cameraPosition.zoom
            )
            googleMap!!.animateCamera(cameraUpdate)
        }
        return true
    }

    override fun onCameraMoveStarted(reason: Int) {
        // Fades the toolbar and the detail panel to 80% opacity over 300 ms while the map moves;
        // onCameraIdle brings them back.
        requireView().findViewById<Toolbar>(R.id.toolbar_evlatec).animate().alpha(.8f)
            .setDuration(DURATION_OF_ALPHA_ANIMATION)
        requireView().findViewById<FrameLayout>(R.id.marker_detail_layout).animate().alpha(.8f)
            .setDuration(DURATION_OF_ALPHA_ANIMATION)
    }

    override fun onCameraIdle() {
        requireView().findViewById<Toolbar>(R.id.toolbar_evlatec).animate().alpha(1f)
            .setDuration(DURATION_OF_ALPHA_ANIMATION)
        requireView().findViewById<FrameLayout>(R.id.marker_detail_layout).animate().alpha(1f)
            .setDuration(DURATION_OF_ALPHA_ANIMATION)
        // Reclusters for the new zoom and viewport once the camera stops.
        clusterManager!!.cluster()
    }

    /**
     * Does nothing until a user location is known; otherwise it enables the location dot and
     * animates to zoom 18.
     */
    private fun showUserLocation() {
        if (userLocation != null) {
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(userLocation, USER_LOCATION_ZOOM)
            googleMap?.let {
                it.isMyLocationEnabled = true
                it.animateCamera(cameraUpdate)
            }
        }
    }

    /**
     * Does nothing when no city is saved. Otherwise the camera jumps to the city at zoom 15, then
     * after 2500 ms animates to zoom 14 at the same point.
     */
    private fun setupCityLocation() {
        val savedCityPreferences = userPreferences.getCityPreferences()
        if (savedCityPreferences != null) {
            val latLng = LatLng(savedCityPreferences.latitude, savedCityPreferences.longitude)
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM)
            googleMap!!.moveCamera(cameraUpdate)

            // Zoom in on the city after a short delay
            Handler().postDelayed({
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
            }, 2500L)
        }
    }

    /**
     * Replaces all items, including any custom address marker, with the given list and reclusters;
     * the list is dropped if the map is not ready yet.
     */
    override fun loadMarkers(markers: ArrayList<MarkerViewModel>) {
        if (clusterManager != null) {
            clusterManager!!.clearItems()
            markers.forEach {
                clusterManager!!.addItem(it)
            }
            clusterManager!!.cluster()
        }
    }

    /**
     * Searches only when a city is saved, passing its preferences to the presenter; otherwise the
     * address is ignored.
     */
    override fun searchLocation(address: String) {
        val savedCityPreferences = userPreferences.getCityPreferences()
        if (savedCityPreferences != null) {
            evlatecPresenter.searchPlace(address, savedCityPreferences)
        }
    }

    companion object {

        @JvmStatic
        fun newInstance() = EvlatecFragment()
    }

}
