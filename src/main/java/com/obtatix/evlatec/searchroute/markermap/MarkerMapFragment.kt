/*
 * Shows a trip on a map. It first places the chosen start and end markers. Once a route is found,
 * it draws the legs, the stop markers and the live buses near the route. The host
 * (ISearchRouteView) starts a route search through searchCoordinates, which asks the presenter for
 * coordinates. The presenter answers through drawRoute, which records the route points and starts
 * polling for buses; each poll's result comes back in printBuses, and only buses within 100 m of a
 * recorded route point are drawn. onPause stops polling and disposes the presenter's work;
 * onResume repeats the last search, which redraws everything and restarts polling.
 */
package com.obtatix.evlatec.searchroute.markermap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.core.content.ContextCompat
import com.obtatix.evlatec.R
import com.obtatix.evlatec.evlatec.DEFAULT_ZOOM
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.evlatec.USER_LOCATION_ZOOM
import com.obtatix.evlatec.searchroute.ISearchRouteView
import com.obtatix.evlatec.searchroute.SearchRouteViewModel
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.LocationFragment
import com.obtatix.evlatec.utilities.MapUtilities
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.SphericalUtil
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * Bundle keys for the serializable start and end markers, written by newInstance and read back in
 * onCreate.
 */
private const val START_POINT = "start_point"
private const val END_POINT = "end_point"

/**
 * Use the [MarkerMapFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MarkerMapFragment : LocationFragment(), OnMapReadyCallback, IMarkerMapView,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapLoadedCallback {

    /**
     * Start and end of the trip, taken from the arguments and replaced by showMarkerOnMap;
     * onMapLoaded requires both to be non-null.
     */
    private var startMarker: MarkerViewModel? = null
    private var endMarker: MarkerViewModel? = null
    /**
     * Host screen, set in onAttach and cleared in onDetach, so each use must allow for null.
     */
    private var listener: ISearchRouteView? = null
    private var googleMap: GoogleMap? = null
    private lateinit var userPreferences: UserPreferences
    private lateinit var presenter: IMarkerMapPresenter
    /**
     * Last route found; the bus polling reads its route id, and onResume uses it to redraw.
     */
    private var searchRouteViewModel: SearchRouteViewModel? = null
    /**
     * Polling periods in seconds; city id 9 picks MONTERREY_BUS_TIME, but both are 10, so every
     * city polls every 10 seconds.
     */
    private val MONTERREY_BUS_TIME: Long = 10
    private val BUS_TIME: Long = 10
    /**
     * RxJava 1 subscription of the bus polling timer; non-null only while polling runs.
     */
    private var subscription: Subscription? = null
    /**
     * Bus markers drawn by the latest poll, removed from the map before the next poll is drawn.
     */
    private var busesListMarker: ArrayList<Marker> = ArrayList()
    /**
     * Points of both legs from the last drawRoute; a bus farther than 100 m from every one of them
     * is not drawn.
     */
    private val route: ArrayList<LatLng> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A key missing from the arguments leaves that marker null.
            startMarker = it.getSerializable(START_POINT) as MarkerViewModel?
            endMarker = it.getSerializable(END_POINT) as MarkerViewModel?
        }
        userPreferences = UserPreferences(context!!)
        // The presenter reports back to this fragment through IMarkerMapView.
        presenter = MarkerMapPresenter(context!!, this)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_marker_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Map setup continues in onMapReady once the map is available.
        mapFragment.getMapAsync(this)
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard so it does not cover the map.
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        requireView().findViewById<FloatingActionButton>(R.id.marker_map_location_button)
                .setOnClickListener {
                    showUserLocation()
                }

        requireView().findViewById<Button>(R.id.search_route_button)
                .setOnClickListener {
                    // A route search needs both endpoints and an attached host; otherwise the tap
                    // does nothing.
                    if (listener != null && startMarker != null && endMarker != null) {
                        listener!!.searchBestRoute(startMarker!!.getPosition(), endMarker!!.getPosition())
                    }
                }
        listener?.clearViewPager()
    }

    companion object {
        @JvmStatic
        fun newInstance(startMarker: MarkerViewModel, endMarker: MarkerViewModel) =
                MarkerMapFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(START_POINT, startMarker)
                        putSerializable(END_POINT, endMarker)
                    }
                }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap?.let {
            this.googleMap = googleMap
            // The camera starts at the saved city before any markers exist.
            setupCityLocation()
            // The my-location layer is enabled only when fine location is granted. Its built-in
            // button is hidden because the floating button calls showUserLocation instead.
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission
                            .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                it.isMyLocationEnabled = true
                it.uiSettings.isMyLocationButtonEnabled = false
            }
            // This fragment receives camera-move, camera-idle and map-loaded events.
            googleMap.setOnCameraIdleListener(this)
            googleMap.setOnCameraMoveStartedListener(this)
            googleMap.setOnMapLoadedCallback(this)
            googleMap.uiSettings.isMapToolbarEnabled = false
        }
    }

    override fun onMapLoaded() {
        // Markers are placed only after the map has loaded, so the bounds camera update can be
        // applied; both markers must be non-null here.
        showMarkerOnMap(startMarker!!, endMarker!!)
    }

    override fun onCameraMoveStarted(reason: Int) {
        // Dims the host's view pager to 0.8 alpha while the camera moves; onCameraIdle restores
        // full opacity.
        listener?.setAlphaAnimationToViewPager(0.8f)
    }

    override fun onCameraIdle() {
        listener?.setAlphaAnimationToViewPager(1f)
    }

    private fun showUserLocation() {
        // Does nothing while userLocation is null or the map is not ready.
        userLocation?.let {
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(userLocation, USER_LOCATION_ZOOM)
            googleMap?.let {
                it.isMyLocationEnabled = true
                it.animateCamera(cameraUpdate)
            }
        }
    }

    /**
     * Clears everything drawn so far (route, stops and buses) and stores the new endpoints. It
     * then shows the search button and fits both markers with 200 px padding. Does nothing before
     * onMapReady.
     */
    fun showMarkerOnMap(startMarker: MarkerViewModel, endMarker: MarkerViewModel) {
        googleMap?.let {
            it.clear()
            this.startMarker = startMarker
            this.endMarker = endMarker

            if (requireView().findViewById<Button>(R.id.search_route_button) != null) {
                val button: Button = requireView().findViewById(R.id.search_route_button)
                button.visibility = View.VISIBLE
            }

            // The bounds hold only the two marker positions.
            val builder = LatLngBounds.Builder()
            val marker = it.addMarker(MarkerOptions().position(startMarker.getPosition())
                    .title(startMarker.name).snippet(startMarker.address)
                    .icon(fromResource(R.drawable.ic_start)))
            builder.include(marker.position)

            val markerTwo = it.addMarker(MarkerOptions().position(endMarker.getPosition())
                    .title(endMarker.name).snippet(endMarker.address)
                    .icon(fromResource(R.drawable.ic_end)))
            builder.include(markerTwo.position)

            val bounds = builder.build()
            val cameraBounds = CameraUpdateFactory.newLatLngBounds(bounds, 200)
            it.animateCamera(cameraBounds)
        }
    }

    // Moves the camera to the city saved in the user preferences
    private fun setupCityLocation() {
        val cityPreferences = userPreferences.getCityPreferences()
        if (cityPreferences != null) {
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(cityPreferences.latitude,
                    cityPreferences.longitude), DEFAULT_ZOOM)
            // Called from onMapReady right after googleMap is assigned, so the non-null assertion
            // holds there.
            googleMap!!.moveCamera(cameraUpdate)
        }
    }

    /**
     * Redraws the found route from scratch: endpoint markers, both legs and stop markers. It then
     * fits the camera and, for a trip with a transfer, requests a walking route between the legs.
     */
    override fun drawRoute(routeCoordinateData: RouteCoordinateData) {
        // Clearing route here means the bus filter always uses only the latest route.
        route.clear()
        googleMap!!.clear()
        val builder = LatLngBounds.Builder()

        startMarker?.let {
            val marker = googleMap!!.addMarker(MarkerOptions()
                    .position(it.getPosition())
                    .title(it.name).snippet(it.address)
                    .icon(fromResource(R.drawable.ic_start)))
            builder.include(marker.position)
        }

        endMarker?.let {
            val marker = googleMap!!.addMarker(MarkerOptions()
                    .position(it.getPosition())
                    .title(it.name).snippet(it.address)
                    .icon(fromResource(R.drawable.ic_end)))
            builder.include(marker.position)
        }

        // Each non-empty leg is drawn in the accent color and its points are appended to route for
        // the bus distance check.
        routeCoordinateData.routeCoordinatesA.let {
            if (it.isNotEmpty()) {
                MapUtilities.drawRoute(googleMap!!, context!!.getColor(R.color.colorAccent), it, builder)
                route.addAll(it)
            }
        }

        routeCoordinateData.routeCoordinatesB.let {
            if (it.isNotEmpty()) {
                MapUtilities.drawRoute(googleMap!!, context!!.getColor(R.color.colorAccent), it, builder)
                route.addAll(it)
            }
        }

        val startPointA = routeCoordinateData.startPointA
        val endPointA = routeCoordinateData.endPointA
        val startPointB = routeCoordinateData.startPointB
        val endPointB = routeCoordinateData.endPointB

        // The first boarding stop gets a green icon and becomes the centre of the bus search.
        // Polling starts only when the route view model reports GPS; otherwise the host shows a
        // no-GPS message.
        startPointA?.let {
            val marker = googleMap!!.addMarker(MarkerOptions()
                    .position(LatLng(it.latitude, it.longitude))
                    .title(it.name)
                    .icon(fromResource(R.drawable.ic_bus_stop_green)))
            builder.include(marker.position)
            if (searchRouteViewModel != null && searchRouteViewModel!!.hasGPS()) {
                startBusTimer(startPointA)
            } else {
                listener?.showLoadingMessage(getString(R.string.gps_not_available), false)
            }
        }

        endPointA?.let {
            // The end of leg A gets a transfer icon when leg B exists; otherwise it gets the red
            // final-stop icon.
            val icon: BitmapDescriptor
            if (startPointB == null) {
                icon = fromResource(R.drawable.ic_bus_stop_red)
            } else {
                icon = fromResource(R.drawable.ic_transbordo)
            }
            val marker = googleMap!!.addMarker(MarkerOptions()
                    .position(LatLng(it.latitude, it.longitude))
                    .title(it.name)
                    .icon(icon))
            builder.include(marker.position)
        }

        startPointB?.let {
            val marker = googleMap!!.addMarker(MarkerOptions()
                    .position(LatLng(it.latitude, it.longitude))
                    .title(it.name)
                    .icon(fromResource(R.drawable.ic_transbordo)))
            builder.include(marker.position)
        }

        endPointB?.let {
            val marker = googleMap!!.addMarker(MarkerOptions()
                    .position(LatLng(it.latitude, it.longitude))
                    .title(it.name)
                    .icon(fromResource(R.drawable.ic_bus_stop_red)))
            builder.include(marker.position)
        }

        // The camera is fitted only when at least one stop exists, with 150 px padding.
        if (startPointA != null || endPointA != null || startPointB != null || endPointB != null) {
            val bounds = builder.build()
            val cameraBounds = CameraUpdateFactory.newLatLngBounds(bounds, 150)
            googleMap!!.animateCamera(cameraBounds)
        }

        // With a transfer, a walking path is requested from the end of leg A to the start of leg
        // B.
        if (endPointA != null && startPointB != null) {
            presenter.getWalkingRoute(endPointA.latitude, endPointA.longitude,
                    startPointB.latitude, startPointB.longitude)
        }
    }

    /**
     * Stops any polling, hides the search button and asks the presenter for the route's
     * coordinates; the answer arrives in drawRoute. onResume also calls this to rebuild the map.
     */
    override fun searchCoordinates(routefound: SearchRouteViewModel) {
        stopBusTimer()
        searchRouteViewModel = null
        val button: Button  = requireView().findViewById(R.id.search_route_button)
        button.visibility = View.GONE
        searchRouteViewModel = routefound
        presenter.getRouteCoordinates(routefound)
    }

    /**
     * Replaces the bus markers with the latest poll result. An empty list makes the host show a
     * not-found message; any other result closes the searching message.
     */
    override fun printBuses(buses: List<BusViewModel>) {
        removeBuses()
        val messageService = listener
        if (buses.isEmpty() && messageService != null) {
            listener?.showLoadingMessage(getString(R.string.buses_not_found), false)
        } else {
            listener!!.closeBusLoadingMessage()
        }
        for (busViewModel in buses) {
            // A bus is skipped when its orientation is null or the map is not ready.
            busViewModel.orientation?.let {
                googleMap?.let {
                    val busPosition = LatLng(busViewModel.latitude, busViewModel.longitude)
                    // Only buses within 100 m of the route are drawn.
                    if (validateIfBusIsAvailableByDistance(busPosition)) {
                        val marker: Marker

                        // For provider 3, orientation is a direction code from 1 to 8 with a
                        // matching icon. For any other provider, orientation is used as the marker
                        // rotation in degrees.
                        if (busViewModel.providerId == 3) {
                            marker = busMarkerFromMonterrey(busViewModel)
                        } else {
                            marker = googleMap!!.addMarker(MarkerOptions().position(busPosition).title(busViewModel.name)
                                    .rotation(busViewModel.orientation!!.toFloat())
                                    .icon(fromResource(R.drawable.ic_bus_north)))
                        }
                        busesListMarker.add(marker)
                    }
                }
            }
        }
    }

    /**
     * SphericalUtil gives metres, which are divided by 1000 to get km, so 0.100 means 100 m. For
     * example, a bus 80 m from a route point gives 0.08 and passes. An empty route rejects every
     * bus.
     */
    private fun validateIfBusIsAvailableByDistance(bus: LatLng): Boolean {
        for (routePoint in route) {
            val distance = SphericalUtil.computeDistanceBetween(bus, routePoint) / 1000
            if (distance <= 0.100) {
                return true
            }
        }
        return false
    }

    /**
     * Codes 1 to 8 pick the eight compass icons clockwise from north, and any other code falls
     * back to north. The marker is flat and centred on its position.
     */
    private fun busMarkerFromMonterrey(busViewModel: BusViewModel): Marker {
        val icon: BitmapDescriptor = when (busViewModel.orientation) {
            1 -> {
                fromResource(R.drawable.ic_bus_north)
            }
            2 -> {
                fromResource(R.drawable.ic_bus_north_east)
            }
            3 -> {
                fromResource(R.drawable.ic_bus_east)
            }
            4 -> {
                fromResource(R.drawable.ic_bus_south_east)
            }
            5 -> {
                fromResource(R.drawable.ic_bus_south)
            }
            6 -> {
                fromResource(R.drawable.ic_bus_south_west)
            }
            7 -> {
                fromResource(R.drawable.ic_bus_west)
            }
            8 -> {
                fromResource(R.drawable.ic_bus_north_west)
            }
            else -> {
                fromResource(R.drawable.ic_bus_north)
            }
        }
        return googleMap!!.addMarker(MarkerOptions()
                .position(LatLng(busViewModel.latitude, busViewModel.longitude))
                .title(busViewModel.name).flat(true).anchor(0.5f, 0.5f)
                .icon(icon))
    }

    /**
     * Restarts polling for buses around the given stop. It shows a searching message, starts a
     * fresh marker list and calls the presenter on each tick on the main thread.
     */
    private fun startBusTimer(searchBusOnLocation: PointData) {
        stopBusTimer()
        listener?.showLoadingMessage(getString(R.string.serching_bus_message), true)
        busesListMarker = ArrayList()

        // The first tick comes after 1 second, then every BUS_TIME seconds, or every
        // MONTERREY_BUS_TIME seconds when the city id is 9.
        subscription = Observable.interval(1, if (userPreferences.getCityID() != 9) {
            BUS_TIME
        } else {
            MONTERREY_BUS_TIME
        }, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Long> {
                    override fun call(t: Long?) {
                        // The route id is read on each tick; searchCoordinates stops the timer
                        // before it changes searchRouteViewModel.
                        presenter.retreiveListOfBuses(
                                searchBusOnLocation.latitude,
                                searchBusOnLocation.longitude,
                                searchRouteViewModel!!.getRouteAId().toInt(),
                                userPreferences.getCityID()
                        )
                    }
                })
    }

    /**
     * Closes the searching message, then unsubscribes the timer if one runs.
     */
    private fun stopBusTimer() {
        listener?.closeBusLoadingMessage()
        if (subscription != null) {
            subscription!!.unsubscribe()
            subscription = null
        }
    }

    /**
     * Removes the markers from the map but keeps them in the list; startBusTimer replaces the
     * list.
     */
    private fun removeBuses() {
        for (m in busesListMarker) {
            m.remove()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ISearchRouteView, or attaching throws.
        if (context is ISearchRouteView) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // Repeats the last search, which redraws the route and restarts the polling that onPause
        // stopped.
        searchRouteViewModel?.let {
            searchCoordinates(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removes the buses and stops the timer. It also disposes every subscription the presenter
        // added to DisposableManager, so no result is delivered while the fragment is paused.
        removeBuses()
        stopBusTimer()
        DisposableManager.dispose()
    }
}
