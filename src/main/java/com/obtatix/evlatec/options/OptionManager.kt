/*
 * Forwards option-list and report requests to an API client built from the given context. The
 * Observables come back unchanged, so the caller schedules and subscribes to them.
 */
package com.obtatix.evlatec.options

import android.content.Context

import com.obtatix.evlatec.application.EvlatecAPI

import io.reactivex.Observable

class OptionManager(val context: Context) {

    private var evlatecAPI: EvlatecAPI = EvlatecAPI(context, false)

    fun retrieveListOfOptions(id: Int): Observable<OptionsResponse> {
        return evlatecAPI.api.getOptions(id)
    }

    fun sendReport(request: OptionRequest): Observable<SendReportResponse> {
        return evlatecAPI.api.sendReport(request)
    }
}
