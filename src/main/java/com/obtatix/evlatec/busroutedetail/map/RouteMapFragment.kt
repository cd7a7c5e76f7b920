/*
 * Shows one bus route on a Google map, with nearby places as clustered markers and live buses that
 * lie close to the route. On creation it reads the route id and builds the presenter. Once the map
 * is ready it centres on the saved city and asks for places, while onResume asks for the route's
 * coordinates. loadRouteOnMap draws the route, keeps its points and bounds, then starts a timer
 * that polls the presenter for buses, and each printBuses answer replaces the previous bus
 * markers. A loading panel reports the searching and not-found states, and onPause stops polling
 * and clears the buses.
 */
package com.obtatix.evlatec.busroutedetail.map

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.obtatix.evlatec.R
import com.obtatix.evlatec.evlatec.CustomClusterRenderer
import com.obtatix.evlatec.evlatec.DEFAULT_ZOOM
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.evlatec.USER_LOCATION_ZOOM
import com.obtatix.evlatec.searchroute.markermap.BusViewModel
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.LocationFragment
import com.obtatix.evlatec.utilities.MapUtilities
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.SphericalUtil
import com.google.maps.android.clustering.ClusterManager

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * Argument key under which newInstance stores the route id and onCreate reads it back.
 */
const val BUS_ROUTE_ID = "busRouteId"

class RouteMapFragment : LocationFragment(), OnMapReadyCallback, IRouteMapView {

    /**
     * This is the polling period in seconds for every route: the first request comes at 1 s,
     * then one every 10 s.
     */
    private val BUS_TIME = 10L
    /**
     * Route shown by this screen; stays 0 when the fragment has no arguments.
     */
    private var busRouteId: Int = 0
    private lateinit var presenter: IRouteMapPresenter
    /**
     * Last route handed over while the map was ready; onResume restarts polling at once only after
     * this is set.
     */
    private var coordinateViewModel: CoordinateViewModel? = null
    /**
     * Markers added for the last polling answer, kept so the next answer or onPause can remove
     * them.
     */
    private var busesListMarker: ArrayList<Marker> = arrayListOf()
    /**
     * Going points followed by return points, flattened so each bus can be tested against the
     * whole route; empty when either direction is missing.
     */
    private var route: ArrayList<LatLng> = arrayListOf()
    /**
     * Bounds of the drawn route; null until a route with both directions has been drawn, and
     * showAllRoute does nothing while it is null.
     */
    private var builder: LatLngBounds.Builder? = null
    private var googleMap: GoogleMap? = null
    /**
     * Holds the place markers; null until onMapReady creates it, and loadPlacesOnMap does nothing
     * while it is null.
     */
    private var clusterManager: ClusterManager<MarkerViewModel>? = null
    private lateinit var mapRenderer: CustomClusterRenderer
    /**
     * Active polling subscription, or null when polling is stopped.
     */
    private var subscription: Subscription? = null
    private lateinit var userPreferences: UserPreferences
    /**
     * Panel for the searching and not-found messages; it and the views below are bound in
     * onViewCreated.
     */
    private lateinit var searchingBusLayout: LinearLayout
    private lateinit var busLoadingImage: ImageView
    private lateinit var busLoadingMessage: TextView
    private lateinit var closeLoadingButton: ImageButton
    private lateinit var busAnimation: AnimationDrawable

    companion object {
        @JvmStatic
        fun newInstance(busRouteId: Int): RouteMapFragment {
            val fragment = RouteMapFragment()
            val args = Bundle()
            args.putInt(BUS_ROUTE_ID, busRouteId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            busRouteId = it.getInt(BUS_ROUTE_ID)
        }
        // Both need an attached context, and the presenter keeps this fragment as the view it
        // reports to.
        presenter = RouteMapPresenter(context!!, this)
        userPreferences = UserPreferences(context!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // R.id.map in the layout must be a SupportMapFragment or the cast throws; getMapAsync
        // later calls onMapReady on this fragment, so no map work happens here.
        val mapFragment = childFragmentManager
            .findFragmentById(R.id.map)
        (mapFragment as SupportMapFragment).getMapAsync(this)

        requireView().findViewById<FloatingActionButton>(R.id.show_route_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showAllRoute()
                }
            })
        requireView().findViewById<FloatingActionButton>(R.id.location_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showUserLocation()
                }
            })
        searchingBusLayout = view.findViewById(R.id.searching_bus_loading)
        busLoadingImage = view.findViewById(R.id.loading_image_view)
        busLoadingMessage = view.findViewById(R.id.message_text_view)
        closeLoadingButton = view.findViewById(R.id.close_message_button)
        // The animation drawable is set as the background so it can be read back and cast; the
        // loading panel starts and stops this one instance.
        busLoadingImage.setBackgroundResource(R.drawable.loading_bus_animation)
        busAnimation = busLoadingImage.background as AnimationDrawable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment system adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_bus_route_map, container, false)
    }

    /**
     * A null map leaves every map field unset, so the later calls guarded by googleMap or
     * clusterManager do nothing.
     */
    override fun onMapReady(map: GoogleMap?) {
        map?.let {
            googleMap = it
            setupCityLocation()
            // The my-location dot is shown only when fine location permission is granted. Its
            // built-in button is hidden because location_button does the same job through
            // showUserLocation.
            if (ContextCompat.checkSelfPermission(context!!,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.isMyLocationEnabled =  true
                map.uiSettings.isMyLocationButtonEnabled = false
            }
            map.uiSettings.isMapToolbarEnabled = false
            // The cluster manager recomputes clusters when the camera stops moving, which is why
            // it is registered as the idle listener.
            clusterManager = ClusterManager(context, it)
            mapRenderer = CustomClusterRenderer(activity!!, it, clusterManager!!)
            clusterManager!!.renderer = mapRenderer
            it.setOnCameraIdleListener(clusterManager)
            // Places are requested only now, because loadPlacesOnMap needs the cluster manager
            // created just above.
            presenter.retrieveListOfPlaces()
        }
    }

    /**
     * Called by the presenter on the main thread, either with fresh coordinates or with two empty
     * lists after a failed request. route is cleared first, so when either direction is empty no
     * bus passes the distance check, yet polling still starts. If the map isn't ready, the call
     * does nothing at all: the route isn't kept and polling doesn't start.
     */
    override fun loadRouteOnMap(coordinates: CoordinateViewModel) {
        route.clear()
        googleMap?.let {
            coordinateViewModel = coordinates
            if (coordinates.coordinatesGoing.isNotEmpty() && coordinates.coordinatesReturn.isNotEmpty()) {
                // A new builder for each route keeps earlier routes out of the bounds; both
                // directions are drawn in the accent colour and share this builder.
                builder = LatLngBounds.builder()
                MapUtilities.drawRoute(it, context!!.getColor(R.color.colorAccent), coordinates.coordinatesGoing, builder!!)
                MapUtilities.drawRoute(it, context!!.getColor(R.color.colorAccent), coordinates.coordinatesReturn, builder!!)

                route.addAll(coordinates.coordinatesGoing)
                route.addAll(coordinates.coordinatesReturn)

                // Frames the whole route once it is drawn, using the bounds built above.
                showAllRoute()
            }
            // startBusTimer first stops any running timer, so calling it here after onResume
            // already did still leaves a single subscription.
            startBusTimer()
        }
    }

    /**
     * Any exception while building the bounds or moving the camera, such as a builder that
     * received no points, is logged to Crashlytics with the route id and does not reach the
     * caller. The 50 is the padding in pixels around the bounds.
     */
    private fun showAllRoute() {
        try {
            if (builder != null) {
                val bounds = builder!!.build()
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50)
                googleMap!!.animateCamera(cameraUpdate)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Crashlytics.log(e.message + " ROUTE ID"+ busRouteId)
        }
    }

    /**
     * Jumps without animation to the city saved in preferences at DEFAULT_ZOOM; with no saved city
     * the camera stays where it is.
     */
    private fun setupCityLocation() {
        userPreferences.getCityPreferences()?.let {
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude,
                it.longitude), DEFAULT_ZOOM)
            googleMap!!.moveCamera(cameraUpdate)
        }
    }

    /**
     * Animates to the last known user location at USER_LOCATION_ZOOM; does nothing when no
     * location is known yet or the map is not ready.
     */
    private fun showUserLocation() {
        if (userLocation != null) {
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(userLocation, USER_LOCATION_ZOOM)
            if (googleMap != null) {
                googleMap!!.isMyLocationEnabled = true
                googleMap!!.animateCamera(cameraUpdate)
            }
        }
    }

    /**
     * Replaces every clustered place marker with the new list; nothing happens before onMapReady
     * has created the cluster manager.
     */
    override fun loadPlacesOnMap(places: List<MarkerViewModel>) {
        clusterManager?.let {
            it.clearItems()
            places.forEach { place -> it.addItem(place) }
        }
    }

    /**
     * Handles each polling answer. Old bus markers are removed first, so markers never pile up
     * across ticks. An empty list stops polling and leaves the not-found message up with its close
     * button, while any buses hide the panel. Only buses that have an orientation and lie near the
     * route get a marker.
     */
    override fun printBuses(buses: List<BusViewModel>) {
        removeBuses()
        if (buses.isEmpty()) {
            stopBusTimer()
            showLoadingMessage(getString(R.string.buses_not_found), false)
        } else {
            closeBusLoadingMessage()
        }
        buses.forEach { item ->
            item.apply {
                if (orientation != null && googleMap != null) {
                    val latLng = LatLng(latitude, longitude)
                    val isThereaBus = validateIfBusIsAvailableByDistance(latLng)
                    if (isThereaBus) {
                        // Provider 3 reports a compass direction (1-8) instead of a rotation angle
                        val busMarker = if (providerId == 3) busMarkerFromMonterrey(item) else
                            googleMap!!.addMarker(MarkerOptions().position(latLng)
                                .title(name)
                                .rotation(orientation!!.toFloat())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_north)))
                        // Stored so removeBuses can take it off the map on the next answer or in
                        // onPause.
                        busesListMarker.add(busMarker!!)
                    }
                }
            }
        }
    }

    // A bus counts as on the route when it is within 100 m of any route point
    private fun validateIfBusIsAvailableByDistance(bus: LatLng): Boolean {
        // Checks the points in route order and returns at the first one close enough; an empty
        // route always gives false.
        for (coordinate in route) {
            // The distance comes back in metres and is turned into kilometres, so 80 m gives 0.08
            // and passes, while 150 m gives 0.15 and fails.
            val distance = SphericalUtil.computeDistanceBetween(bus, coordinate) / 1000
            if (distance <= 0.1) {
                return true
            }
        }
        return false
    }

    /**
     * Picks one of eight direction icons for orientation 1 to 8; for example, 4 gives the
     * south-east icon, and any other value falls back to the north icon. The marker is flat and
     * anchored at its centre, so the icon lies on the map and sits right on the bus position.
     */
    private fun busMarkerFromMonterrey(busViewModel: BusViewModel): Marker {
        val icon = when(busViewModel.orientation) {
            1 -> BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_north)
            2 -> BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_north_east)
            3 -> BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_east)
            4 -> BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_south_east)
            5 -> BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_south)
            6 -> BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_south_west)
            7 -> BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_west)
            8 -> BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_north_west)
            else -> BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_north)
        }
        return googleMap!!.addMarker(MarkerOptions()
            .position(LatLng(busViewModel.latitude, busViewModel.longitude))
            .title(busViewModel.name)
            .flat(true)
            .anchor(0.5f, 0.5f)
            .icon(icon))
    }

    /**
     * Since stop runs first, the isRunning check always finds the animation stopped, so start runs
     * on every call and the animation begins again.
     */
    private fun startBusLoadingMessage() {
        stopBusLoadingMessage()
        busLoadingImage.visibility = View.VISIBLE
        if (!busAnimation.isRunning) {
            busAnimation.start()
        }
    }

    private fun stopBusLoadingMessage() {
        if (busAnimation.isRunning) {
            busAnimation.stop()
        }
    }

    /**
     * Opens the panel with the given text. With animation true, the image animates and the close
     * button is hidden, as for the searching message. With false, the image is hidden and the
     * close button lets the user dismiss the panel, as for the not-found message.
     */
    fun showLoadingMessage(text: String, animation: Boolean) {
        stopBusLoadingMessage()
        busLoadingImage.visibility = View.GONE
        searchingBusLayout.visibility = View.VISIBLE
        closeLoadingButton.visibility = View.VISIBLE
        busLoadingMessage.text = text
        if (animation) {
            closeLoadingButton.visibility = View.GONE
            startBusLoadingMessage()
        }
        closeLoadingButton.setOnClickListener {
            closeBusLoadingMessage()
        }
    }

    /**
     * Hides the whole panel and clears its text; it runs when buses arrive, when polling stops and
     * when the close button is pressed.
     */
    fun closeBusLoadingMessage() {
        stopBusLoadingMessage()
        searchingBusLayout.visibility = View.GONE
        busLoadingImage.visibility = View.GONE
        busLoadingMessage.text = ""
        closeLoadingButton.visibility = View.GONE
    }

    /**
     * Order matters here: stopBusTimer also closes the panel, so the searching message must be
     * shown after it or it would be hidden at once. Polling starts only with a known location, and
     * a latitude or longitude of 0.0 counts as unknown; otherwise the searching message stays up
     * and no request is made.
     */
    private fun startBusTimer() {
        stopBusTimer()
        showLoadingMessage(getString(R.string.serching_bus_message), true)
        if (userLocation != null && userLocation!!.latitude != 0.0 && userLocation!!.longitude != 0.0) {
            busesListMarker = arrayListOf()
            // The first request fires 1 second after subscribing, then every BUS_TIME
            // seconds. Ticks are moved to the main thread, and each tick reads the current user
            // location rather than the one checked at start.
            subscription = Observable.interval(1, BUS_TIME, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( object : Action1<Long> {
                    // Each tick sends the route id and the saved city id along with the location.
                    override fun call(t: Long?) {
                        presenter.retreiveListOfBuses(userLocation!!.latitude,
                            userLocation!!.longitude,
                            busRouteId,
                            userPreferences.getCityID())
                    }
                })
        }
    }

    /**
     * Unsubscribes and clears the field so a later start begins from scratch; it also hides the
     * loading panel.
     */
    private fun stopBusTimer() {
        closeBusLoadingMessage()
        subscription?.let {
            it.unsubscribe()
            subscription = null
        }
    }

    /**
     * Takes every tracked bus marker off the map.
     */
    private fun removeBuses() {
        busesListMarker.forEach { it.remove() }
    }

    /**
     * The route is requested again on every resume. If a route was already loaded, polling
     * restarts right away against the kept route points until the new answer arrives.
     */
    override fun onResume() {
        super.onResume()
        presenter.retrieveListOfCoordinatesByRoute(busRouteId)
        if (coordinateViewModel != null) {
            startBusTimer()
        }
    }

    /**
     * The presenter's pending requests, which are registered with DisposableManager, are handed to
     * its dispose; then polling stops and the bus markers leave the map.
     */
    override fun onPause() {
        super.onPause()
        DisposableManager.dispose()
        stopBusTimer()
        removeBuses()
    }
}
