/*
 * Lets the user choose an origin and a destination and browse candidate routes between them. Two
 * text fields share one focus listener and one text watcher, which bring back MarkerListFragment
 * and run place searches. Any marker picked from the list, from LocationFromMapActivity or from
 * the device's last location goes to whichever field has focus. Once both starterMark and
 * endMarker are set, showMarkerMap swaps the list for MarkerMapFragment on the back stack. The
 * presenter then calls back through ISearchRouteView: loadRoutesFound fills the ViewPager, and
 * selecting a page sends that route to the map.
 */
package com.obtatix.evlatec.searchroute

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.manager.HitManager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.application.EvlatecAnalytics
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.locationmap.CHOOSE_FROM_MAP_CODE
import com.obtatix.evlatec.locationmap.CHOOSE_MARKER
import com.obtatix.evlatec.locationmap.LocationFromMapActivity
import com.obtatix.evlatec.locationmap.MARKER_FROM_MAP
import com.obtatix.evlatec.searchroute.markerlist.MarkerListFragment
import com.obtatix.evlatec.searchroute.markermap.MarkerMapFragment
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.utilities.DisposableManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.android.synthetic.main.activity_search_route.*

val USER_LOCATION = "user_location"

/**
 * Intent extra key; onCreate reads a serializable MarkerViewModel under it and places it in the
 * destination field.
 */
val HOW_TO_GET_TO = "end_marker"

class SearchRouteActivity :
    AppCompatActivity(),
    ISearchRouteView {

    /**
     * Passed as the range argument to presenter.searchBestRoute together with the saved city id.
     */
    val RANGE = 500
    /**
     * Milliseconds, used as the ViewPropertyAnimator duration in setAlphaAnimationToViewPager.
     */
    val DURATION_OF_ALPHA_ANIMATION: Long = 300

    /**
     * Created once and reused by every showMarkerList replace, so values set on it, such as
     * userLocation, stay on the same instance.
     */
    private val markerList =
        MarkerListFragment.newInstance()
    /**
     * Null until both markers are set; showMarkerMap creates a new instance whenever the current
     * one is not added or not visible.
     */
    private var markerMap: MarkerMapFragment? = null
    private lateinit var busLoadingImage: ImageView
    private lateinit var busAnimation: AnimationDrawable
    private lateinit var searchingBusLayout: LinearLayout
    private lateinit var busLoadingMessage: TextView
    private lateinit var closeLoadingButton: ImageButton
    private lateinit var presenter: ISearchRoutePresenter
    private lateinit var userPreferences: UserPreferences
    /**
     * Marker behind the origin field. It is cleared together with the field's text by the clear
     * button, swap and back. A non-null starterMark and endMarker together trigger showMarkerMap.
     */
    private var starterMark: MarkerViewModel? = null
    private var endMarker: MarkerViewModel? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Assigned only when loadRoutesFound receives a non-empty list; onPageSelected indexes it by
     * page position.
     */
    private lateinit var routes: List<SearchRouteViewModel>
    private lateinit var routesAdapter: SearchRouteAdapter

    /**
     * Any focus change, gained or lost, restores the list if it is hidden. Only the field that now
     * has focus starts a search with its current text, after DisposableManager.dispose is called.
     */
    val focusListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {

            if (!markerList.isVisible)
                showMarkerList()
            if (view is EditText)
                if (view.hasFocus() && markerList.isVisible) {
                    DisposableManager.dispose()
                    markerList.searchPlace(view.text.toString())
                }
        }
    }

    val textWatcher = object : TextWatcher {

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        // Searches only when the text has more than 3 characters: "Park" (4) searches, "Par" (3)
        // does not. Each clear button's visibility is then set from its own field's text,
        // whichever field changed.
        override fun afterTextChanged(editable: Editable) {

            if (editable.isNotEmpty() && editable.length > 3)
                if (markerList.isVisible) {
                    DisposableManager.dispose()
                    markerList.searchPlace(editable.toString())
                }

            if (starter_mark_edit_text.text.isNotEmpty())
                clear_starter_mark_button.visibility = View.VISIBLE
            else
                clear_starter_mark_button.visibility = View.GONE

            if (end_mark_edit_text.text.isNotEmpty())
                clear_end_marker_button.visibility = View.VISIBLE
            else
                clear_end_marker_button.visibility = View.GONE
        }
    }

    /**
     * Order matters: the views and the list must exist before the listeners are attached, and the
     * intent extra is handled after focus is set, because setMarker routes by focus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_route)

        search_route_toolbar.title = getString(R.string.app_name)
        setSupportActionBar(search_route_toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        searchingBusLayout = searching_bus_loading
        busLoadingImage = loading_image_view
        busLoadingMessage = message_text_view
        closeLoadingButton = close_message_button
        busLoadingImage.setBackgroundResource(R.drawable.loading_bus_animation)
        // The cast relies on the resource set on the previous line inflating to an
        // AnimationDrawable.
        busAnimation = busLoadingImage.background as AnimationDrawable

        showMarkerList()

        // Origin gets focus first, so the first marker chosen becomes the origin.
        starter_mark_edit_text.requestFocus()
        starter_mark_edit_text.addTextChangedListener(textWatcher)
        end_mark_edit_text.addTextChangedListener(textWatcher)

        starter_mark_edit_text.onFocusChangeListener = focusListener
        end_mark_edit_text.onFocusChangeListener = focusListener

        presenter = SearchRoutePresenter(this, this)
        userPreferences = UserPreferences(this)

        intent.extras?.let {
            if (it.containsKey(HOW_TO_GET_TO)) {
                // Destination is focused first because setMarker assigns the marker to the field
                // that has focus.
                end_mark_edit_text.requestFocus()
                setMarker(it.getSerializable(HOW_TO_GET_TO) as MarkerViewModel)
            }
        }

        // Swap origin and destination
        change_image_button.setOnClickListener(object : View.OnClickListener {
            // Swaps the markers by rebuilding new MarkerViewModel instances from name, address,
            // position and type. Example: origin A with no destination becomes an empty origin and
            // destination A, with no map shown.
            override fun onClick(view: View) {

                // Routes shown for the old direction no longer apply; this also closes the loading
                // overlay.
                clearViewPager()

                val starter = endMarker
                val end = starterMark

                if (starter != null) {
                    starter_mark_edit_text.setText(starter.name)
                    starterMark = MarkerViewModel(starter.name, starter.address, starter.getPosition(), starter.markerType)
                } else {
                    starter_mark_edit_text.setText("")
                    starterMark = null
                }

                if (end != null) {
                    end_mark_edit_text.setText(end.name)
                    endMarker = MarkerViewModel(end.name, end.address, end.getPosition(), end.markerType)
                } else {
                    end_mark_edit_text.setText("")
                    endMarker = null
                }

                // The map is shown only when both ends are known after the swap.
                if (starterMark != null && endMarker != null) showMarkerMap()
            }
        })

        // Focus moves to the cleared field first, so the next pick from the list lands in it.
        clear_starter_mark_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                starter_mark_edit_text.requestFocus()
                starter_mark_edit_text.setText("")
                starterMark = null
                if (!markerList.isVisible)
                    showMarkerList()
            }
        })

        clear_end_marker_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                end_mark_edit_text.requestFocus()
                end_mark_edit_text.setText("")
                endMarker = null
                if (!markerList.isVisible)
                    showMarkerList()
            }
        })

        // Location is read only if fine location permission is already granted; no permission is
        // requested here. A null lastLocation leaves the fields untouched.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            fusedLocationClient.lastLocation.addOnSuccessListener(
                object : OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {
                        location?.let {
                            // Focusing the origin makes setMyLocation use this location as the
                            // origin; markerList.userLocation is also set so list searches can use
                            // it.
                            starter_mark_edit_text.requestFocus()
                            markerList.userLocation = LatLng(it.latitude, it.longitude)
                            setMyLocation(LatLng(it.latitude, it.longitude))
                        }
                    }
                }
            )
        }

        routes_view_pager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Forwards the selected route to the map only while the map fragment is added and
                // visible, closing any loading message first.
                override fun onPageSelected(position: Int) {

                    markerMap?.let {
                        if (it.isAdded)
                            markerMap?.let { map ->
                                if (map.isVisible) {
                                    val searchRouteViewModel: SearchRouteViewModel = routes[position]
                                    closeBusLoadingMessage()
                                    map.searchCoordinates(searchRouteViewModel)
                                }
                            }
                    }
                }
            }
        )

        // A negative margin pulls neighbouring pages 20 pixels closer, so they overlap.
        routes_view_pager.pageMargin = -20
    }

    /**
     * Calling stop first leaves isRunning false, so start is always reached.
     */
    private fun startBusLoadingMessage() {
        stopBusLoadingMessage()
        busLoadingImage.visibility = View.VISIBLE
        if (!busAnimation.isRunning)
            busAnimation.start()
    }

    private fun stopBusLoadingMessage() {
        if (busAnimation.isRunning)
            busAnimation.stop()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * With the list showing, back finishes the screen. Otherwise the pager is hidden and the
     * focused field's text and marker are cleared. The default back handling then pops the map
     * transaction, returning to the list.
     */
    override fun onBackPressed() {
        if (markerList.isVisible && markerList.isAdded)
            finish()
        else {
            routes_view_pager.visibility = View.GONE
            if (end_mark_edit_text.hasFocus()) {
                end_mark_edit_text.setText("")
                endMarker = null
            }
            if (starter_mark_edit_text.hasFocus()) {
                starter_mark_edit_text.setText("")
                starterMark = null
            }
            super.onBackPressed()
        }
    }

    /**
     * commitAllowingStateLoss lets the replace run even after state has been saved, at the cost
     * that it may be lost on restore.
     */
    private fun showMarkerList() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_content,
                markerList,
                getString(R.string.marker_list)
            )
            .commitAllowingStateLoss()
    }

    /**
     * Creates and pushes a new map fragment when none is showing, otherwise redraws both markers
     * in the existing one. Callers check that starterMark and endMarker are non-null before
     * calling, as the !! casts require.
     */
    private fun showMarkerMap() {

        if (markerMap == null || markerMap?.isVisible == false || markerMap?.isAdded == false) {
            markerMap = MarkerMapFragment.newInstance(starterMark!!, endMarker!!)
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(
                R.id.fragment_content,
                markerMap!!,
                getString(R.string.marker_map)
            ).addToBackStack(getString(R.string.marker_list))
                .commitAllowingStateLoss()
        } else
            markerMap?.let {
                if (it.isAdded && it.isVisible)
                    it.showMarkerOnMap(starterMark!!, endMarker!!)
            }
    }

    /**
     * The picker label follows the focused field; with neither focused it stays empty. The chosen
     * marker returns through onActivityResult under CHOOSE_FROM_MAP_CODE.
     */
    override fun showFromMap() {
        var placeName = ""

        if (end_mark_edit_text.hasFocus())
            placeName = getString(R.string.destiny)

        if (starter_mark_edit_text.hasFocus())
            placeName = getString(R.string.origin)

        val intent = LocationFromMapActivity.newIntent(this)
            .putExtra(CHOOSE_MARKER, placeName)

        startActivityForResult(intent, CHOOSE_FROM_MAP_CODE)
    }

    /**
     * Builds a MY_LOCATION marker with an empty address. The destination is checked before the
     * origin: the origin branch moves focus to the destination, and the reverse order would give
     * the same marker to both fields.
     */
    override fun setMyLocation(userLocation: LatLng) {
        val marker = MarkerViewModel(getString(R.string.my_location), "", userLocation, MarkerType.MY_LOCATION)

        if (end_mark_edit_text.hasFocus()) {
            end_mark_edit_text.setText(marker.name)
            endMarker = marker
            end_mark_edit_text.setText(marker.name)
            end_mark_edit_text.setSelection(0)
        }

        if (starter_mark_edit_text.hasFocus()) {
            starter_mark_edit_text.setText(marker.name)
            starterMark = marker
            starter_mark_edit_text.setText(marker.name)
            starter_mark_edit_text.setSelection(0)
            end_mark_edit_text.requestFocus()
        }

        if (starterMark != null && endMarker != null) showMarkerMap()
    }

    /**
     * Same check order as setMyLocation. Filling the origin hands focus to the destination for the
     * next pick.
     */
    override fun setMarker(marker: MarkerViewModel) {
        if (end_mark_edit_text.hasFocus()) {
            endMarker = marker
            end_mark_edit_text.setText(marker.name)
            end_mark_edit_text.setSelection(0)
        }

        if (starter_mark_edit_text.hasFocus()) {
            starterMark = marker
            starter_mark_edit_text.setText(marker.name)
            starter_mark_edit_text.setSelection(0)
            end_mark_edit_text.requestFocus()
        }

        if (starterMark != null && endMarker != null) showMarkerMap()
    }

    /**
     * Acts only on an OK result for the map request; the returned marker goes through setMarker to
     * the focused field.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CHOOSE_FROM_MAP_CODE &&
            resultCode == Activity.RESULT_OK
        ) {
            data!!.let {
                it.extras?.let { bundle ->
                    if (bundle.containsKey(MARKER_FROM_MAP)) {
                        setMarker(bundle.getSerializable(MARKER_FROM_MAP) as MarkerViewModel)
                    }
                }
            }
        }
    }

    /**
     * Logs both field texts to analytics first. The presenter is called only when city preferences
     * exist, so there is no search without a saved city.
     */
    override fun searchBestRoute(start: LatLng, end: LatLng) {
        val bundle = Bundle()
        bundle.putString("inicio", starter_mark_edit_text.text.toString())
        bundle.putString("fin", end_mark_edit_text.text.toString())
        EvlatecAnalytics.logEvent(this, bundle, EvlatecAnalytics.Category.SEARCH_ROUTE)

        userPreferences.getCityPreferences()?.let {
            presenter.searchBestRoute(start, end, RANGE, it.id)
        }
    }

    /**
     * Records a hit even when no routes came back. Its value is "lat,lng/lat,lng" for origin and
     * destination, e.g. "1.0,2.0/3.0,4.0".
     */
    override fun loadRoutesFound(routes: List<SearchRouteViewModel>) {
        // Each route's routeIds value is followed by a dash, e.g. values "12" and "7" give "12-7-".
        val items = StringBuilder("")
        for (item in routes) {
            items.append(item.data.routeIds + "-")
        }

        val preferences = UserPreferences(this)
        HitManager.Builder(this)
            .setCategory(Categories.ROUTES)
            .setAction(Actions.SEARCH)
            .setValue(starterMark!!.latitude.toString() + "," + starterMark!!.longitude.toString() + "/" + endMarker!!.latitude.toString() + "," + endMarker!!.longitude.toString())
            .setDescription(starter_mark_edit_text.text.toString() + "/" + end_mark_edit_text.text.toString())
            .setEvlatecId(preferences.getEvlatecId())
            .setCity(preferences.getCityID().toString())
            .setExtras(items)
            .saveHitAfterGetLocation()

        // Only a non-empty result saves the destination to history, fills the pager and draws the
        // first route on a visible map; an empty result shows a toast instead.
        if (routes.isNotEmpty()) {
            presenter.saveOnHistory(endMarker)
            this.routes = routes
            routesAdapter = SearchRouteAdapter(this, routes)
            routes_view_pager.visibility = View.VISIBLE
            routes_view_pager.adapter = routesAdapter
            markerMap?.let { map ->
                if (map.isAdded)
                    if (map.isVisible) {
                        map.searchCoordinates(routes[0])
                    }
            }
        } else
            Toast.makeText(this, getString(R.string.not_result), Toast.LENGTH_LONG).show()
    }

    /**
     * Fades the pager toward the given alpha over DURATION_OF_ALPHA_ANIMATION.
     */
    override fun setAlphaAnimationToViewPager(alpha: Float) {
        routes_view_pager.animate().alpha(alpha).duration = DURATION_OF_ALPHA_ANIMATION
        routes_view_pager.animate().alpha(alpha).duration = DURATION_OF_ALPHA_ANIMATION
    }

    override fun clearViewPager() {
        // Removing the adapter drops all route pages before the pager is hidden.
        routes_view_pager.adapter = null
        routes_view_pager.invalidate()
        routes_view_pager.visibility = View.GONE
        closeBusLoadingMessage()
    }

    /**
     * With animation off, the message shows with a close button and no bus image. With it on, the
     * close button is hidden and the bus animation starts. The click listener is reassigned on
     * every call.
     */
    override fun showLoadingMessage(text: String, animation: Boolean) {
        stopBusLoadingMessage()
        busLoadingImage.visibility = View.GONE
        searchingBusLayout.visibility = View.VISIBLE
        closeLoadingButton.visibility = View.VISIBLE
        busLoadingMessage.text = text
        if (animation) {
            closeLoadingButton.visibility = View.GONE
            startBusLoadingMessage()
        }
        closeLoadingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                closeBusLoadingMessage()
            }
        })
    }

    /**
     * Resets the whole overlay: animation stopped, views hidden, text emptied.
     */
    override fun closeBusLoadingMessage() {
        stopBusLoadingMessage()
        searchingBusLayout.visibility = View.GONE
        busLoadingImage.visibility = View.GONE
        busLoadingMessage.text = ""
        closeLoadingButton.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        DisposableManager.dispose()
    }

    /**
     * Stops the bus animation as well as calling dispose, as onResume does.
     */
    override fun onPause() {
        super.onPause()
        stopBusLoadingMessage()
        DisposableManager.dispose()
    }

    /**
     * Holds route fields copied one to one from SearchRouteData through the primary constructor.
     */
    class SearchRouteExtra {
        val routeIds: String
        val routeName: String
        val c: String
        val route1A: Long
        val route1B: Long
        val route2A: Long
        val route2B: Long

        // gps is accepted but not stored
        constructor(routeIds: String, routeName: String, c: String, gps: Boolean, route1A: Long, route1B: Long, route2A: Long, route2B: Long) {
            this.routeIds = routeIds
            this.routeName = routeName
            this.c = c
            this.route1A = route1A
            this.route1B = route1B
            this.route2A = route2A
            this.route2B = route2B
        }

        constructor(data: SearchRouteData) : this(
            data.routeIds,
            data.routeName,
            data.c,
            data.gps,
            data.route1A,
            data.route1B,
            data.route2A,
            data.route2B
        )
    }

    companion object {

        /**
         * Explicit intent for this screen; callers may add a MarkerViewModel under HOW_TO_GET_TO
         * to preset the destination.
         */
        fun newIntent(context: Context) = Intent(context, SearchRouteActivity::class.java)
    }
}
