/*
 * A search screen that lists markers matching a typed query and forwards the user's choice to the
 * hosting screen. Setup in onCreate must run before onViewCreated: it creates the preferences,
 * adapter and presenter, and registers the fragment as the receiver of location results.
 * onViewCreated wires the recycler view and starts an empty search, and the presenter answers
 * through loadFoundResults. When the location is known, a my-location row is added once, either at
 * the top of delivered results or as a separate button. Pending searches are disposed in onPause.
 */
package com.obtatix.evlatec.searchroute.markerlist

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.obtatix.evlatec.R
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.searchroute.ISearchRouteView
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.LocationFragment
import com.obtatix.evlatec.utilities.OnLocationResult
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.fragment_marker_list.view.*

class MarkerListFragment : LocationFragment(),
    IMarkerListView, OnLocationResult, IMarkerAdapter {

    private var searchRouteListener: ISearchRouteView? = null
    // Non-null once a my-location row has been shown, so loadFoundResults and locationResult never
    // both add one.
    private var markerLocation: LatLng? = null

    private lateinit var presenter: IMarkerListPresenter
    private lateinit var adapter: MarkerAdapter
    private lateinit var userPreferences: UserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userPreferences = UserPreferences(requireContext())
        adapter = MarkerAdapter(requireContext(), this)
        presenter = MarkerListPresenter(requireContext(), this)
        // Makes the inherited location logic call locationResult on this fragment.
        onLocationResult = this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_marker_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().recycler_view.layoutManager = LinearLayoutManager(requireContext())
        requireView().recycler_view.setEmptyView(requireView().empty_text_view)
        requireView().recycler_view.setProgressDiaog(requireView().loading_progress_bar)
        requireView().recycler_view.adapter = adapter
        // An empty query makes the presenter return only history rows and the location-from-map
        // row, without geocoding. This happens only if a city preference is stored.
        searchPlace("")
        // Ignored when the host does not implement ISearchRouteView.
        searchRouteListener?.clearViewPager()
    }

    override fun loadFoundResults(markers: ArrayList<MarkerViewModel>) {
        // If a location is already known, the my-location row goes in at index 0, ahead of the
        // presenter's HEADER. For example, [HEADER, h1, BOTTOM, fromMap] becomes [MyLocation,
        // HEADER, h1, BOTTOM, fromMap].
        userLocation?.let {
            markerLocation = it
            markers.add(
                0,
                MarkerViewModel(
                    getString(R.string.my_location),
                    "",
                    it,
                    MarkerType.MY_LOCATION
                )
            )
        }
        adapter.setData(markers)
    }

    override fun searchPlace(query: String) {
        // A query equal to the localized my-location label starts no search, so the current list
        // stays.
        if (query != getString(R.string.my_location)) {
            // With no stored city there is no bounding box for geocoding, so nothing is searched.
            userPreferences.getCityPreferences()?.let {
                presenter.searchPlaces(query, it)
            }
        }
    }

    override fun locationResult(userLocation: LatLng) {
        // The button is added only if no my-location row exists yet, so repeated location
        // callbacks add nothing more.
        if (markerLocation == null) {
            markerLocation = userLocation
            adapter.addLocationButton(
                MarkerViewModel(
                    getString(R.string.my_location),
                    "",
                    userLocation,
                    MarkerType.MY_LOCATION
                )
            )
        }
    }

    override fun selectMarker(marker: MarkerViewModel) {
        searchRouteListener?.let {
            // MY_LOCATION rows send the current location. EVLATEC rows are the presenter's
            // location-from-map entry and open map picking. Every other row passes the marker
            // itself.
            when (marker.markerType) {
                MarkerType.MY_LOCATION -> {
                    it.setMyLocation(userLocation!!)
                }
                MarkerType.EVLATEC -> {
                    it.showFromMap()
                }
                else -> {
                    it.setMarker(marker)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is kept only if it implements the interface; otherwise selections are ignored.
        if (context is ISearchRouteView) {
            searchRouteListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        searchRouteListener = null
    }

    override fun onPause() {
        super.onPause()
        // Disposes the subscriptions the presenter registered, so results from a search in flight
        // do not reach the list after the pause.
        DisposableManager.dispose()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            MarkerListFragment()
    }
}
