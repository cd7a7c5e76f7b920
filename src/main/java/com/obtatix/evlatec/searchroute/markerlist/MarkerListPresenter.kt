/*
 * Builds the rows for the marker list and hands them to the view. For a non-empty query, the
 * geocoder lookup runs on an IO thread. The same worker then gathers company, place and address
 * matches plus history. These are bracketed by HEADER and BOTTOM when anything was found, and a
 * location-from-map row always goes last. The result is delivered on the main thread. An empty
 * query builds history rows synchronously on the caller's thread.
 */
package com.obtatix.evlatec.searchroute.markerlist

import android.content.Context
import com.obtatix.evlatec.R
import com.obtatix.evlatec.cities.CityViewModel
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.searchroute.HistoryModel
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager
import com.google.android.gms.maps.model.LatLng
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MarkerListPresenter(val context: Context, val viewListener: IMarkerListView): IMarkerListPresenter {

    /**
     * Assigned only for non-empty queries and also registered in DisposableManager, so the
     * fragment's onPause can cancel it.
     */
    private lateinit var observableSubscription: Disposable

    private val markerListManager = MarkerListManager(context)

    override fun searchPlaces(query: String, city: CityViewModel) {
        if (query.isNotEmpty()) {
            observableSubscription =
                markerListManager
                    .searchAddress(query, city)
                    .map {
                        val markerViewModels = ArrayList<MarkerViewModel>()
                        markerViewModels.addAll(MarkerViewModel.createMarkersFromCompanies(markerListManager.searchCompanies(query)))
                        markerViewModels.addAll(MarkerViewModel.createMarkersFromPlaces(markerListManager.searchPlaces(query)))
                        if (it != null) {
                            markerViewModels.addAll(MarkerViewModel.createMarkersFromAddress(it))
                        }
                        markerViewModels.addAll(historyList())
                        // The brackets wrap only real results. For example, 2 companies and 1
                        // history entry give [HEADER, c1, c2, h1, BOTTOM, fromMap], while no
                        // matches give just [fromMap].
                        if (markerViewModels.size > 0) { // verificamos que haya algo
                            markerViewModels.add(0, MarkerViewModel("", MarkerType.HEADER))
                            markerViewModels.add(markerViewModels.size, MarkerViewModel("", MarkerType.BOTTOM))
                        }
                        markerViewModels.add(locationFromMap())
                        return@map markerViewModels
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(object: ObserverManager<List<MarkerViewModel>>(context) {
                        override fun onNext(value: List<MarkerViewModel>) {
                            super.onNext(value)
                            // The cast holds because map always builds an ArrayList, and the
                            // fragment may then insert into it.
                            viewListener.loadFoundResults(value as ArrayList<MarkerViewModel>)
                        }

                        override fun onError(throwable: Throwable) {
                            super.onError(throwable)
                            // After an error the view gets an empty list, so even the
                            // location-from-map row is absent.
                            viewListener.loadFoundResults(ArrayList())
                        }
                    })
            DisposableManager.add(observableSubscription)
        } else {
            // No network work is done for an empty query, so the history is read and delivered at
            // once.
            val viewModels = ArrayList<MarkerViewModel>()
            viewModels.addAll(historyList())
            if (viewModels.size > 0) { // verificamos que haya algo
                viewModels.add(0, MarkerViewModel("", MarkerType.HEADER))
                viewModels.add(viewModels.size, MarkerViewModel("", MarkerType.BOTTOM))
            }
            viewModels.add(locationFromMap())
            viewListener.loadFoundResults(viewModels)
        }
    }

    private fun historyList(): List<MarkerViewModel> {
        val viewModels = ArrayList<MarkerViewModel>()
        for (history in markerListManager.lastFiveHistoryRecords()) {
            viewModels.add(MarkerViewModel(history))
        }
        return viewModels
    }

    private fun locationFromMap(): MarkerViewModel {
        // The coordinates are not used on selection, because the fragment sends EVLATEC rows to
        // showFromMap.
        return MarkerViewModel(context.getString(R.string.location_from_map), "", LatLng(0.0, 0.0), MarkerType.EVLATEC)
    }
}
