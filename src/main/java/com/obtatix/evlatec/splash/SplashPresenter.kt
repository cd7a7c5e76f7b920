/*
 * Requests an evlatec id through SplashManager and turns the outcome into one of two callbacks on
 * activityListener. The request runs on an io thread and its results arrive on the Android main
 * thread, so the listener can touch views directly. The resulting Disposable is stored in
 * observableSubscription and also handed to DisposableManager.
 */
package com.obtatix.evlatec.splash

import android.content.Context

import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Asks for an evlatec id and reports the result to activityListener as either a generated id or
 * an error.
 */
class SplashPresenter(val context: Context,
                      val activityListener: ISplashActivity) : ISplashPresenter {

    private var splashManager: SplashManager = SplashManager(context)

    private lateinit var observableSubscription: Disposable

    override fun generateEvlatecId() {
        // Where subscribeOn sits in the chain does not change its effect, so the upstream request
        // still runs on Schedulers.io() even though it comes after observeOn.
        observableSubscription = splashManager.requestEvlatecId()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeWith(object : ObserverManager<ProfilingResponse>(context) {
                override fun onNext(value: ProfilingResponse) {
                    super.onNext(value)

                    // A response with no data payload is reported the same way as a failed stream.
                    if (value.data != null) {
                        activityListener.evlatecIdGenerated(value.data.evlatecId)
                    } else {
                        activityListener.errorGeneratingEvlatecId()
                    }
                }

                // Any stream error ends in the same error callback as a missing payload.
                override fun onError(throwable: Throwable) {
                    activityListener.errorGeneratingEvlatecId()
                }
            })
        DisposableManager.add(observableSubscription)
    }
}
