/*
 * Connects the marker detail view to MarkerDetailManager. Company and place lookups run
 * synchronously and call loadMarkerView only when a record exists, wrapping it in a
 * MarkerViewModel, so unknown ids produce no callback. Promotions are fetched on the io scheduler,
 * converted to view models, delivered on the main thread and registered with DisposableManager. On
 * error the view receives an empty list.
 */
package com.obtatix.evlatec.markerdetail

import android.content.Context

import com.obtatix.evlatec.evlatec.CompanyModel
import com.obtatix.evlatec.evlatec.CompanyViewModel
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.evlatec.PlaceModel
import com.obtatix.evlatec.evlatec.PlaceViewModel
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MarkerDetailPresenter(val context: Context, val viewListener: IMarkerDetailView) : IMarkerDetailPresenter {
    val markerDetailManager = MarkerDetailManager(context)
    /**
     * Overwritten on each promotion request; earlier subscriptions stay reachable only through
     * DisposableManager.
     */
    private lateinit var observableSubscription: Disposable

    override fun retreiveListOfPromotions(companyId: Int) {
        observableSubscription = markerDetailManager.retreiveListOfPromotion(companyId)
            .map { response -> PromotionViewModel.createListOfPromotion(
                response
            ) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeWith(object : ObserverManager<List<PromotionViewModel>>(context) {
                override fun onNext(t: List<PromotionViewModel>) {
                    super.onNext(t)
                    // Relies on createListOfPromotion returning an ArrayList; any other List type
                    // would make this cast throw.
                    viewListener.loadPromotions(t as ArrayList<PromotionViewModel>)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // An empty list after the base error handling leaves the promotions hidden,
                    // because loadPromotions ignores empty lists.
                    viewListener.loadPromotions(ArrayList<PromotionViewModel>())
                }
            })

        DisposableManager.add(observableSubscription)
    }

    override fun retreiveMarketData(companyId: Int) {
        val company: CompanyModel? = markerDetailManager.getCompany(
            companyId
        )
        if (company != null)
            viewListener.loadMarkerView(
                MarkerViewModel(
                    CompanyViewModel(company)
                )
            )
    }

    override fun retreivePlaceData(placeId: Int) {
        val place: PlaceModel? = markerDetailManager.getPlace(
            placeId
        )
        if (place != null)
            viewListener.loadMarkerView(
                MarkerViewModel(
                    PlaceViewModel(place)
                )
            )
    }
}
