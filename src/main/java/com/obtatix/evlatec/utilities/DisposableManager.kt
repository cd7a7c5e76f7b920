/*
 * Holds one app-wide CompositeDisposable, so subscriptions can be added over time and disposed
 * together. The container is created lazily and replaced once it has been disposed, so an add
 * after dispose() goes into a fresh set.
 */
package com.obtatix.evlatec.utilities

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object DisposableManager {

    private var compositeDisposable: CompositeDisposable? = null

    fun add(disposable: Disposable) {
        getCompositeDisposable().add(disposable)
    }

    fun dispose() {
        getCompositeDisposable().dispose()
    }

    private fun getCompositeDisposable(): CompositeDisposable {
        if (compositeDisposable == null || compositeDisposable?.isDisposed!!) {
            compositeDisposable = CompositeDisposable()
        }
        return compositeDisposable as CompositeDisposable
    }
}
