/*
 * Connects the route map screen to its data by fetching route coordinates, places and buses and
 * passing each result to the view. Coordinate and bus requests run on the io scheduler and report
 * back on the main thread, and each subscription is registered with DisposableManager so the
 * fragment can dispose it in onPause. Coordinates are saved by the manager, read back from Realm
 * split by direction and turned into a CoordinateViewModel, while a loading dialog covers the
 * request.
 */
package com.obtatix.evlatec.busroutedetail.map

import android.app.Dialog
import android.content.Context
import com.obtatix.evlatec.evlatec.EvlatecManager
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.searchroute.SearchRouteManager
import com.obtatix.evlatec.searchroute.markermap.BusRequest
import com.obtatix.evlatec.searchroute.markermap.BusResponse
import com.obtatix.evlatec.searchroute.markermap.BusViewModel
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager
import com.google.android.gms.maps.model.LatLng
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class RouteMapPresenter(val context: Context, val viewListener: IRouteMapView)
    : IRouteMapPresenter {

    /**
     * Declaraciones
     */
    val routeMapManager = RouteMapManager(context)
    private lateinit var observableSubscription: Disposable
    private val RADIO = 5000

    /**
     * Variables
     */
    private var loadingDialog: Dialog? = null

    /**
     * A dialog is created only when none is pending. Every end of the request (a value, an error,
     * completion or disposal) stops it and nulls the field, so the next call builds a fresh one.
     */
    override fun retrieveListOfCoordinatesByRoute(routeId: Int) {
        if(loadingDialog == null)
            loadingDialog = MainActivity.createLoadingDialog(context)

        // This map runs after the manager has replaced the stored points, so both Realm reads see
        // the route just fetched: orientation false gives the going list and true gives the return
        // list.
        observableSubscription = routeMapManager.retrieveListOfCoordinates(routeId)
                .map{

                val coordinatesGoing = ArrayList<LatLng>()
                for (coordinate in routeMapManager.retrieveCoordinatesByOrientation(false)){
                    // A missing latitude or longitude becomes 0.0 instead of the point being
                    // skipped.
                    coordinatesGoing.add(LatLng(coordinate.latitude?:0.0, coordinate.longitude?:0.0))
                }
                val coordinatesReturn = ArrayList<LatLng>()
                for (coordinate in routeMapManager.retrieveCoordinatesByOrientation(true)){
                    coordinatesReturn.add(LatLng(coordinate.latitude?:0.0, coordinate.longitude?:0.0))
                }

                CoordinateViewModel(
                        coordinatesGoing,
                        coordinatesReturn)
                }.observeOn(AndroidSchedulers.mainThread())
                 .subscribeOn(Schedulers.io())
                 .doOnDispose{
                     MainActivity.stopLoading(loadingDialog)
                     loadingDialog = null
                 }
                 .subscribeWith(object : ObserverManager<CoordinateViewModel>(context) {
                     override fun onStart() {
                         super.onStart()
                         // Shows the dialog created at the top of this method.
                         MainActivity.startLoading(loadingDialog)
                     }
                     override fun onNext(value: CoordinateViewModel) {
                         super.onNext(value)
                         MainActivity.stopLoading(loadingDialog)
                         loadingDialog = null

                         viewListener.loadRouteOnMap(value)
                     }
                     override fun onError(throwable: Throwable) {
                         super.onError(throwable)
                         MainActivity.stopLoading(loadingDialog)
                         loadingDialog = null
                         // A failure still reaches the view, as two empty lists, so the fragment
                         // clears its route and still starts polling.
                         viewListener.loadRouteOnMap(CoordinateViewModel(
                                 emptyList(),
                                 emptyList()))
                     }
                     override fun onComplete() {
                         super.onComplete()
                         MainActivity.stopLoading(loadingDialog)
                         loadingDialog = null
                     }
                 })

        // Registered so the fragment's onPause can dispose it through DisposableManager.dispose.
        DisposableManager.add(observableSubscription)
    }

    /**
     * Runs synchronously on the calling thread, which is the main thread when called from
     * onMapReady, and turns the places into cluster markers.
     */
    override fun retrieveListOfPlaces() {
        val evlatecManager = EvlatecManager(context)

        val places = evlatecManager.retrieveListOfPlaces()
        viewListener.loadPlacesOnMap(MarkerViewModel.createMarkersFromPlaces(places))
    }

    /**
     * Called on each polling tick with the user's current position.
     */
    override fun retreiveListOfBuses(latitude: Double, longitude: Double, routeId: Int, cityId: Int) {
        // Declarations
        val searchRouteManager = SearchRouteManager(context)
        val busRequest = BusRequest(latitude, longitude, routeId, RADIO, "")

        // Logic
        observableSubscription = searchRouteManager.retrieveListOfBuses(busRequest, cityId)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeOn(Schedulers.io())
                                            .subscribeWith(object : ObserverManager<BusResponse>(context) {
                                                override fun onNext(value: BusResponse) {
                                                    super.onNext(value)
                                                    var busesViewModel = ArrayList<BusViewModel>()
                                                    // An invalid answer, or one without data, is treated
                                                    // as no buses, which makes the fragment stop polling
                                                    // and show the not-found message.
                                                    if (value.data != null && value.isValid){
                                                        busesViewModel = BusViewModel.createListOfViewModel(value.data) as ArrayList<BusViewModel>
                                                    }
                                                    viewListener.printBuses(busesViewModel)
                                                }

                                                override fun onError(throwable: Throwable) {
                                                    // An error also sends an empty list, so one failed
                                                    // tick ends polling until startBusTimer runs again,
                                                    // on the next resume or route load.
                                                    viewListener.printBuses(ArrayList<BusViewModel>())
                                                }
                                            })
        DisposableManager.add(observableSubscription)
    }
}
