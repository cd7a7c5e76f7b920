/*
 * Runs a route search between two map points and saves chosen places to history. searchBestRoute
 * packs start and end into a SearchRouteModel and sends it through SearchRouteManager. It turns
 * each found route into a SearchRouteViewModel and hands the list to the view on the main thread.
 * One loading dialog is shared by the observer callbacks and the dispose hook: it is shown on
 * start, then dismissed and cleared when a result, an error or disposal ends the search.
 * saveOnHistory writes a timestamped HistoryModel through the same manager.
 */
package com.obtatix.evlatec.searchroute

import android.app.Dialog
import android.content.Context
import com.obtatix.evlatec.busroutedetail.information.BusStopModel
import com.obtatix.evlatec.busroutes.BusRouteModel
import com.obtatix.evlatec.busroutes.BusRouteViewModel
import com.obtatix.evlatec.busroutes.ServiceModel
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager
import com.google.android.gms.maps.model.LatLng
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SearchRoutePresenter(
    val context: Context,
    val searchrouteView: ISearchRouteView
) : ISearchRoutePresenter {

    /**
     * Overwritten by each searchBestRoute call; each subscription is also registered with
     * DisposableManager.
     */
    private lateinit var observableSubscription: Disposable
    private var searchRouteManager = SearchRouteManager(context)
    private var loadingDialog: Dialog? = null

    override fun searchBestRoute(start: LatLng, end: LatLng, range: Int, cityId: Int) {
        // Start always comes first and end second, so the request holds exactly two points.
        val points = ArrayList<PointData>().apply {
            add(PointData(start.latitude, start.longitude))
            add(PointData(end.latitude, end.longitude))
        }

        val request = SearchRouteModel(points, range, cityId)

        // Initialize dialog
        if (loadingDialog == null) {
            // Created only when none exists; every end of a search sets it back to null, so each
            // search normally gets a fresh dialog.
            loadingDialog = MainActivity.createLoadingDialog(context)
        }

        // observeOn comes after map, so only the observer callbacks below are moved to the main
        // thread; the mapping runs before that switch.
        observableSubscription = searchRouteManager.searchRoute(request)
            .map { routesFound ->
                ArrayList<SearchRouteViewModel>().apply {
                    // Each found route gets a placeholder BusRouteModel in which only
                    // routeFound.routeName is filled and every other field is blank or zero.
                    routesFound.data.forEach { routeFound ->
                        add(
                            SearchRouteViewModel(
                                BusRouteViewModel(
                                    BusRouteModel(
                                        0,
                                        routeFound.routeName,
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        0,
                                        "",
                                        0.0,
                                        "",
                                        emptyList<ServiceModel>(),
                                        emptyList<BusStopModel>()
                                    )
                                ), routeFound
                            )
                        )
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnDispose {
                // Dismisses the dialog if the search is disposed before a result or an error
                // arrives.
                MainActivity.stopLoading(loadingDialog)
                loadingDialog = null
            }
            .subscribeWith(object : ObserverManager<ArrayList<SearchRouteViewModel>>(context) {
                override fun onStart() {
                    super.onStart()
                    // Shows the dialog made above, which is why it is created before subscribing.
                    MainActivity.startLoading(loadingDialog)
                }

                override fun onNext(value: ArrayList<SearchRouteViewModel>) {
                    super.onNext(value)
                    searchrouteView.loadRoutesFound(value)
                    MainActivity.stopLoading(loadingDialog)
                    loadingDialog = null
                }

                override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                    MainActivity.stopLoading(loadingDialog)
                    loadingDialog = null
                    // On failure the view still gets a list, an empty one, after the dialog is
                    // dismissed.
                    searchrouteView.loadRoutesFound(ArrayList())
                }
            })
        DisposableManager.add(observableSubscription)
    }

    override fun saveOnHistory(marker: MarkerViewModel?) {
        // Null markers and the user's own-location marker are never saved.
        if (marker != null && marker.markerType != MarkerType.MY_LOCATION) {
            val history = HistoryModel(
                System.currentTimeMillis(),
                marker.name,
                marker.address,
                marker.latitude,
                marker.longitude
            )
            searchRouteManager.saveHistory(history)
        }
    }
}
