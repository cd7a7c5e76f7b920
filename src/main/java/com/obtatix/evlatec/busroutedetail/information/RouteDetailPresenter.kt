/*
 * Loads a route's detail into the view in two steps: the stored copy from RouteDetailManager right
 * away, then a server copy. The server request is subscribed on the io scheduler. Its result or
 * its error reaches the view on the main thread. The subscription is registered with
 * DisposableManager, so the fragment can dispose it in onPause.
 */
package com.obtatix.evlatec.busroutedetail.information

import android.content.Context

import com.obtatix.evlatec.busroutedetail.RouteDetailManager
import com.obtatix.evlatec.busroutes.BusRouteViewModel
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class RouteDetailPresenter(
    private val context: Context,
    private val viewLinstener : IRouteDetailView
) : IRouteDetailPresenter {

    /**
     * Holds only the latest request; each getRouteDetail call overwrites it.
     */
    private lateinit var observableSubscription: Disposable
    private val manager = RouteDetailManager(context)

    override fun getRouteDetail(routeId: Int) {
        // Show the locally stored detail first, then refresh it from the server
        viewLinstener.loadBusRouteDetail(getBusRouteModel(routeId))
        // The map runs before observeOn, so conversion to BusRouteViewModel also happens on the io
        // thread.
        observableSubscription = manager.getBusRouteDetailFromServer(routeId)
            .map { responseModel -> BusRouteViewModel(responseModel)  }
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribeWith(object : ObserverManager<BusRouteViewModel>(context) {
                override fun onNext(busRouteViewModel: BusRouteViewModel) {
                    super.onNext(busRouteViewModel)
                    viewLinstener.loadBusRouteDetail(busRouteViewModel)
                }

                override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                    // On failure the view gets the stored detail again, or an empty one when none
                    // is stored.
                    viewLinstener.loadBusRouteDetail(getBusRouteModel(routeId))
                }
            })
        // Without this, disposing in the fragment's onPause would not reach this request.
        DisposableManager.add(observableSubscription)
    }

    /**
     * Wraps whatever the manager has stored for this id in a view model.
     */
    private fun getBusRouteModel(routeId: Int):BusRouteViewModel{
        return BusRouteViewModel(manager.getBusRouteDetail(routeId))
    }

}
