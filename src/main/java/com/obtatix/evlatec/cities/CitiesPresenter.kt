/*
 * Fetches cities through CitiesManager, maps each CityModel to a CityViewModel, and delivers the
 * list to ICitiesListView on the Android main thread; a failure reaches the view as an empty list.
 */
package com.obtatix.evlatec.cities

import android.content.Context

import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CitiesPresenter(val context: Context, val iCitiesListView: ICitiesListView) : ICitiesPresenter {
    private var citiesManager: CitiesManager = CitiesManager(context)
    private lateinit var observableSubscription: Disposable

    override fun retreiveListOfCities() {
        // subscribeOn puts the fetch and the mapping on the io scheduler, while observeOn moves
        // onNext and onError to the main thread; a null response maps to an empty list.
        observableSubscription = citiesManager.retrieveListOfCities()
                .map { list ->
                    CityViewModel.createListOfCities(list?.data)
                }
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribeWith(object : ObserverManager<List<CityViewModel>>(context) {
                    override fun onNext(value: List<CityViewModel>) {
                        super.onNext(value)
                        // The cast holds because createListOfCities builds its result with
                        // mutableListOf.
                        iCitiesListView.loadCities(value as ArrayList<CityViewModel>)
                    }

                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)

                        iCitiesListView.loadCities(ArrayList())
                    }
                })

        DisposableManager.add(observableSubscription)
    }

    override fun deleteAll() {
        citiesManager.deleteData()
    }
}
