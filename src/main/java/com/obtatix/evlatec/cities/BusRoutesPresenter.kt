/*
 * Shows a city's bus routes in two passes. Whatever is already stored locally goes to the view at
 * once. A network refresh then rewrites the store, and the view is reloaded from it. The
 * subscription is handed to DisposableManager rather than kept for disposal here.
 */
package com.obtatix.evlatec.cities

import android.content.Context

import com.obtatix.evlatec.busroutes.BusRouteViewModel
import com.obtatix.evlatec.busroutes.IBusRoutesPresenter
import com.obtatix.evlatec.busroutes.IBusRoutesView
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BusRoutesPresenter(val context: Context, val iBusRoutesView: IBusRoutesView) : IBusRoutesPresenter {

    private val busRoutesManager = BusRoutesManager(context)
    private lateinit var observableSubscription: Disposable

    override fun retreiveListOfBusRoutes(cityId: Int) {

        // Read synchronously on the calling thread before the request starts; with an empty store
        // the view gets nothing until the network answers or fails.
        val list = retrieveListOfBusRoutesWithServices()

        if (list.isNotEmpty()) {
            iBusRoutesView.loadBusRoutes(list)
        }

        // subscribeOn(io) moves the request, the Realm rewrite and the re-read off the main
        // thread, while observeOn delivers results to the view on the main thread.
        observableSubscription = busRoutesManager.retrieveListOfBusRoutes(cityId)
                .map {
                    // The response is discarded and routes are re-read from Realm, so the view
                    // receives the stored set sorted by name, not the server's order.
                    retrieveListOfBusRoutesWithServices()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : ObserverManager<List<BusRouteViewModel>>(context) {

                    override fun onNext(value: List<BusRouteViewModel>) {
                        super.onNext(value)
                        // The cast holds because the upstream map always emits the ArrayList built
                        // by retrieveListOfBusRoutesWithServices.
                        iBusRoutesView.loadBusRoutes(value as ArrayList<BusRouteViewModel>)
                    }

                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)

                        // On failure the view gets the cached routes shown earlier, or an empty
                        // list when none are cached.
                        iBusRoutesView.loadBusRoutes(list)
                    }
                })
        DisposableManager.add(observableSubscription)
    }

    private fun retrieveListOfBusRoutesWithServices(): ArrayList<BusRouteViewModel> {
        val list = ArrayList<BusRouteViewModel>()
        for (busRouteModel in busRoutesManager.retrieveListOfBusRoutes()) {
            list.add(BusRouteViewModel(busRouteModel))
        }
        return list
    }
}
