/*
 * Supplies the map screen with markers from three sources: a text search within a city, a list of
 * companies and places for a city, and a reverse lookup of a map position. The search and the list
 * load run as RxJava streams on the io scheduler and deliver to the main thread, where the results
 * go to the IEvlatecView. Both streams share one loading dialog. It is created lazily before
 * subscribing and set to null once dismissed, so the next call builds a new one. Each subscription
 * is registered with DisposableManager, and disposing it also dismisses the dialog.
 */
package com.obtatix.evlatec.cities

import android.app.Dialog
import android.content.Context
import android.location.Address
import android.widget.Toast
import com.obtatix.evlatec.R
import com.obtatix.evlatec.evlatec.CompanyModel
import com.obtatix.evlatec.evlatec.EvlatecManager
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.evlatec.PlaceModel
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.searchroute.markerlist.MarkerListManager
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

class EvlatecPresenter(private val context: Context, val iEvlatecView: IEvlatecView) :
    IEvlatecPresenter {

    /**
     * Reassigned by every search or list load, so earlier subscriptions stay reachable only
     * through DisposableManager.
     */
    private lateinit var observableSubscription: Disposable
    var loadingDialog: Dialog? = null

    /**
     * Created once per presenter and used by both the list load and the reverse lookup.
     */
    private var evlatecManager = EvlatecManager(context)

    /**
     * Search place in the given city
     *
     * @param query text to search
     */
    override fun searchPlace(query: String, city: CityViewModel) {
        // An empty query returns at once, with no dialog and no subscription.
        if (query.isNotEmpty()) {
            val markerListManager = MarkerListManager(context)
            loadingDialog ?: run {
                loadingDialog = MainActivity.createLoadingDialog(context)
            }

            // subscribeOn affects the upstream wherever it sits in the chain, so the address
            // search runs on io while the observer callbacks run on the main thread.
            observableSubscription =
                    markerListManager.searchAddress(query, city)
                        .map { t: List<Address>? ->
                            t?.let { addresses ->
                                val list = MarkerViewModel.createMarkersFromAddress(addresses)
                                // Only the first marker built from the addresses is kept. In
                                // RxJava 2, a null from map, whether from no addresses or a null
                                // list, is signalled as an error and ends in the toast below.
                                if (list.isNotEmpty()) {
                                    list[0]
                                } else {
                                    null
                                }
                            }
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnDispose {
                            // Disposing the subscription through DisposableManager also closes the
                            // dialog, so it cannot outlive the request.
                            MainActivity.stopLoading(loadingDialog)
                            loadingDialog = null
                        }
                        .subscribeWith(object : ObserverManager<MarkerViewModel>(context) {
                            override fun onStart() {
                                super.onStart()
                                // onStart runs at subscription, before any result, so the dialog
                                // shows while the search is in progress.
                                MainActivity.startLoading(loadingDialog)
                            }

                            override fun onNext(marker: MarkerViewModel) {
                                super.onNext(marker)
                                MainActivity.stopLoading(loadingDialog)
                                loadingDialog = null

                                marker?.let {
                                    iEvlatecView.showCustomMarker(it)
                                } ?: onError(NullPointerException())
                            }

                            override fun onError(throwable: Throwable) {
                                MainActivity.stopLoading(loadingDialog)
                                loadingDialog = null
                                // Any failure, including an empty result, is reported with the
                                // same no-address toast.
                                Toast.makeText(context, context.getString(R.string.no_address_found), Toast.LENGTH_SHORT).show()
                            }
                        })
            DisposableManager.add(observableSubscription)

        }
    }

    /**
     * retreive list of markers
     *
     */
    override fun retreiveListOfMarkers(cityId: Int) {
        // Filled first from the no-argument manager calls and handed to the view at once, so the
        // map shows markers before the city request finishes.
        var markersList = ArrayList<MarkerViewModel>()

        val listOfCompanies = evlatecManager.retrieveListOfCompanies()
        markersList.addAll(MarkerViewModel.createMarkersFromCompanies(listOfCompanies))

        val listOfPlaces = evlatecManager.retrieveListOfPlaces()
        markersList.addAll(MarkerViewModel.createMarkersFromPlaces(listOfPlaces))

        loadingDialog ?: run {
            loadingDialog = MainActivity.createLoadingDialog(context)
        }

        iEvlatecView.loadMarkers(markersList)

        val listOfCompaniesObservable = evlatecManager.retrieveListOfCompanies(cityId)
        val listOfPlacesObservable = evlatecManager.retrieveListOfPlaces(cityId)
        // zip waits for one list from each city observable and pairs them. The BiFunction then
        // empties and refills the same markersList object given to the view earlier; for example,
        // 3 companies and 2 places give 5 markers.
        observableSubscription =
                Observable.zip(
                    listOfCompaniesObservable,
                    listOfPlacesObservable,
                    BiFunction<List<CompanyModel>, List<PlaceModel>, ArrayList<MarkerViewModel>> { companies, places ->
                        markersList.clear()
                        markersList.addAll(MarkerViewModel.createMarkersFromCompanies(companies))
                        markersList.addAll(MarkerViewModel.createMarkersFromPlaces(places))
                        markersList
                    }
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnDispose {
                        MainActivity.stopLoading(loadingDialog)
                        loadingDialog = null
                    }
                    .subscribeWith(object : ObserverManager<List<MarkerViewModel>>(context) {
                        override fun onStart() {
                            super.onStart()
                            // The dialog appears only when the first load produced no markers;
                            // otherwise the earlier markers stay visible without a blocking
                            // dialog.
                            if (markersList.isEmpty()) {
                                MainActivity.startLoading(loadingDialog)
                            }
                        }

                        override fun onNext(markers: List<MarkerViewModel>) {
                            super.onNext(markers)
                            // The cast holds because zip emits markersList, which is an ArrayList.
                            iEvlatecView.loadMarkers(markers as ArrayList<MarkerViewModel>)
                            MainActivity.stopLoading(loadingDialog)
                            loadingDialog = null
                        }

                        override fun onError(throwable: Throwable) {
                            super.onError(throwable)
                            MainActivity.stopLoading(loadingDialog)
                            loadingDialog = null
                        }

                        // Dismissing here as well covers a zip that completes without emitting.
                        override fun onComplete() {
                            super.onComplete()
                            MainActivity.stopLoading(loadingDialog)
                            loadingDialog = null
                        }
                    })
        DisposableManager.add(observableSubscription)
    }

    /**
     * Get address from location
     *
     * @param location position to look up
     *
     * @return MarkerViewModel
     */
    override fun getAddressByLocation(location: LatLng): MarkerViewModel {
        val addressList = evlatecManager.getAddressFromLocation(location)

        // Only the first address returned for the position is used.
        val fullAddress =
            if (addressList.isNotEmpty()) {
                val address = addressList[0]
                val addressText = StringBuilder("")

                // Every line from 0 to maxAddressLineIndex is appended with a trailing newline, so
                // an index of 1 gives "line0\nline1\n". An index of -1 leaves the text empty.
                address.maxAddressLineIndex.takeIf { it >= 0 }
                    ?.also {
                        (0..it).forEach { i ->
                            addressText.append(address.getAddressLine(i)).append("\n")
                        }
                    }
                addressText.toString()
            } else {
                context.getString(R.string.no_address_found)
            }

        // The title is always the app name and the type is always EVLATEC.
        return MarkerViewModel(
            context.getString(R.string.app_name),
            fullAddress,
            location,
            MarkerType.EVLATEC
        )
    }
}
