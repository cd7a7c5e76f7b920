/*
 * Loads the option list for an id and sends reports through OptionManager. Each network call runs
 * on an IO thread, and results reach the listener on the main thread. Every subscription is
 * registered with DisposableManager so it can be disposed from elsewhere. sendReport also manages
 * a loading dialog that it creates on demand, shows when the subscription starts, and dismisses
 * and clears on a result, an error, completion or disposal.
 */
package com.obtatix.evlatec.options

import android.app.Dialog
import android.content.Context

import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.utilities.DisposableManager
import com.obtatix.evlatec.utilities.ObserverManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OptionListPresenter(
    val context: Context,
    val listener: IOptionListDialog
) : IOptionPresenter {

    /**
     * Holds only the latest subscription, because each call overwrites it; DisposableManager keeps
     * every one.
     */
    private lateinit var observableSubscription: Disposable
    private var manager: OptionManager = OptionManager(context)
    /**
     * Null when no report is pending; it is reset after each dismissal so the next sendReport
     * builds a fresh dialog.
     */
    private var loadingDialog: Dialog? = null

    override fun getOptionList(id: Int) {
        // A response with null data becomes an empty list instead of an error.
        observableSubscription = manager.retrieveListOfOptions(id)
            .map { result -> OptionViewModel.createListOfOptions(result?.data) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeWith(object : ObserverManager<List<OptionViewModel>>(context) {
                override fun onNext(value: List<OptionViewModel>) {
                    super.onNext(value)
                    // The cast holds because createListOfOptions always builds an ArrayList.
                    listener.onOptionsLoadedFromServer(value as ArrayList<OptionViewModel>)
                }

                override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                }


            })
        DisposableManager.add(observableSubscription)
    }

    override fun sendReport(id: Int, value: String, cityId: Int, identifyId: String) {

        if (loadingDialog == null) {
            loadingDialog = MainActivity.createLoadingDialog(context)
        }

        // The caller's id becomes optionId, and the user id is always sent as 0.
        observableSubscription = manager.sendReport(OptionRequest(id, value, 0, cityId, identifyId))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnDispose {
                MainActivity.stopLoading(loadingDialog)
                loadingDialog = null
            } // STOP LOADER WHEN DISPOSED
            .subscribeWith(object : ObserverManager<SendReportResponse>(context) {
                override fun onStart() {
                    super.onStart()
                    MainActivity.startLoading(loadingDialog)
                }

                override fun onNext(value: SendReportResponse) {
                    super.onNext(value)
                    MainActivity.stopLoading(loadingDialog)
                    loadingDialog = null
                    // isValid chooses between the two listener callbacks; an error or disposal
                    // calls neither.
                    if (value.isValid) {
                        listener.onReportSent()
                    } else {
                        listener.onReportSentError()
                    }
                }

                override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                    MainActivity.stopLoading(loadingDialog)
                    loadingDialog = null
                }

                override fun onComplete() {
                    super.onComplete()
                    MainActivity.stopLoading(loadingDialog)
                    loadingDialog = null
                }


            })
        DisposableManager.add(observableSubscription)
    }
}
