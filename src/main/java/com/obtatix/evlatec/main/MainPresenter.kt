/*
 * Asks the server whether the given app version is outdated and, when the reply says a new version
 * exists, passes its update flag to the view through requestUpdate. The request is subscribed on
 * the io scheduler and observed on the main thread. The subscription is registered with
 * DisposableManager so it can be disposed elsewhere, and errors are ignored without calling the
 * base observer's error handling.
 */
package com.obtatix.evlatec.main

import android.content.Context

import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MainPresenter(private val context: Context, private val listener: IMainView) : IMainPresenter {
    private val manager = MainManager(context)
    private lateinit var observableSubscription: Disposable

    override fun checkForANewVersion(version: String) {
        observableSubscription = manager.checkVersion(VersionRequest(version))
            .map { response -> response.data }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeWith(object : ObserverManager<VersionModel>(context) {
                override fun onNext(t: VersionModel) {
                    super.onNext(t)

                    // Both flags are force-unwrapped, so a reply with a null newVersion, or with
                    // newVersion true and a null update, throws here.
                    if(t.newVersion!!)
                        listener.requestUpdate(t.update!!)
                }

                override fun onError(e: Throwable) { }
            })

        DisposableManager.add(observableSubscription)
    }
}
