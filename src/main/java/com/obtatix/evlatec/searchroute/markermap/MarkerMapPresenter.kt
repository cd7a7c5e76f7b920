/*
 * Runs the map's requests through SearchRouteManager on the io scheduler and delivers their
 * results on the main thread to IMarkerMapView. The route-coordinate request shows a loading
 * dialog and records an analytics hit. The bus lookup turns failures and invalid replies into an
 * empty list. Each subscription is added to DisposableManager, which the fragment disposes in
 * onPause.
 */
package com.obtatix.evlatec.searchroute.markermap

import android.app.Dialog
import android.content.Context

import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.manager.HitManager
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.searchroute.SearchRouteManager
import com.obtatix.evlatec.searchroute.SearchRouteViewModel
import com.obtatix.evlatec.session.UserPreferences
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MarkerMapPresenter(
    val context: Context,
    val listener: IMarkerMapView
) : IMarkerMapPresenter {

    /**
     * Holds only the latest request's subscription; each call overwrites it, while
     * DisposableManager keeps all of them.
     */
    private lateinit var observableSubscription: Disposable
    private var searchRouteManager: SearchRouteManager = SearchRouteManager(context)
    /**
     * Search radius sent with every bus request.
     */
    private val RADIO = 5000

    /**
     * Created for each route request and set to null when loading ends, so the next request builds
     * a new dialog.
     */
    private var loadingDialog: Dialog? = null

    /**
     * Builds the request from the ids and coordinates of leg A and leg B, saves an analytics hit,
     * then loads the coordinates. Only a valid reply that carries data reaches drawRoute.
     */
    override fun getRouteCoordinates(routefound: SearchRouteViewModel) {
        val routeCoordinatesModel = RouteCoordinatesModel(
            routefound.getRouteAId(), routefound.data.route1A, routefound.data.route1B,
            routefound.getRouteBId(), routefound.data.route2A, routefound.data.route2B
        )
        if (loadingDialog == null){
            loadingDialog = MainActivity.createLoadingDialog(context)
        }
        saveHit(routeCoordinatesModel)
        observableSubscription = searchRouteManager.getRouteCoordinates(routeCoordinatesModel)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnDispose {
                // Disposing, as in the fragment's onPause, also closes the dialog.
                MainActivity.stopLoading(loadingDialog)
                loadingDialog = null
            }
            .subscribeWith(object : ObserverManager<RouteCoordinatesResponse>(context) {
                override fun onStart() {
                    super.onStart()
                    MainActivity.startLoading(loadingDialog)
                }
                override fun onNext(value: RouteCoordinatesResponse) {
                    super.onNext(value)
                    // The dialog is closed whether or not the reply is valid.
                    MainActivity.stopLoading(loadingDialog)
                    loadingDialog = null
                    if (value.data != null && value.isValid)
                    listener.drawRoute(value.data)
                }

                override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                    MainActivity.stopLoading(loadingDialog)
                    loadingDialog = null
                }
            })
        DisposableManager.add(observableSubscription)
    }

    /**
     * Asks for buses within RADIO of the point on the given route; the device id is sent empty.
     */
    override fun retreiveListOfBuses(latitude: Double, longitude: Double, routeId: Int, cityId: Int) {
        val busRequest =
            BusRequest(latitude, longitude, routeId, RADIO, "")

        observableSubscription =
            searchRouteManager.retrieveListOfBuses(busRequest, cityId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : ObserverManager<BusResponse>(context) {
                    override fun onNext(value: BusResponse) {
                        super.onNext(value)
                        var busesViewModels = ArrayList<BusViewModel>()
                        // An invalid reply or one without data yields an empty list, which the
                        // fragment reports as no buses found. createListOfViewModel returns an
                        // ArrayList for non-null input, so the cast holds.
                        if (value.data != null && value.isValid)
                            busesViewModels =
                                BusViewModel.createListOfViewModel(
                                    value.data
                                ) as ArrayList<BusViewModel>
                        listener.printBuses(busesViewModels)
                    }

                    override fun onError(throwable: Throwable) {
                        // Errors also produce an empty list, and the base error handling is not
                        // called.
                        listener.printBuses(arrayListOf())
                    }
                })
        DisposableManager.add(observableSubscription)
    }

    override fun getWalkingRoute(
        originLatitude: Double,
        originLongitude: Double,
        destinationLatitude: Double,
        destinationLongitude: Double
    ) {
        // Points are sent as "lat,lng", for example 25.67,-100.31.
        val origin = "$originLatitude,$originLongitude"
        val destination = "$destinationLatitude,$destinationLongitude"
        observableSubscription =
            searchRouteManager.searchWalkingRoute(
                origin, destination,
                "YOUR_GOOGLE_MAPS_API_KEY",
                "walking"
            )
                .map { it.string() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : ObserverManager<String>(context) {
                    override fun onNext(value: String) {
                        super.onNext(value)

                    }

                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                    }
                })
        DisposableManager.add(observableSubscription)
    }

    /**
     * Records the route pair as the value (route ids 12 and 34 give "12/34") and the four
     * coordinates as "startA/endA-startB/endB" in the description. It also adds the user id and
     * the city, and saving waits for a location.
     */
    private fun saveHit(request: RouteCoordinatesModel){
        val userPreferences = UserPreferences(context)
        HitManager.Builder(context)
            .setCategory(Categories.ROUTES)
            .setAction(Actions.SWIPE)
            .setValue(request.routeA.toString()+"/"+request.routeB)
            .setDescription("${request.startCoordinateA}/${request.endCoordinateA}-${request.startCoordinateB}/${request.endCoordinateB}")
            .setEvlatecId(userPreferences.getEvlatecId())
            .setCity(userPreferences.getCityID().toString())
            .setExtras(request)
            .saveHitAfterGetLocation()
    }
}
