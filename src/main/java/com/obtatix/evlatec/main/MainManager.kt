/*
 * Forwards version checks to the transit API, built without the session token, and returns the
 * Observable unsubscribed.
 */
package com.obtatix.evlatec.main

import android.content.Context
import com.obtatix.evlatec.application.EvlatecAPI
import io.reactivex.Observable

class MainManager(context: Context) {

    private var evlatecAPI = EvlatecAPI(context, false)

    fun checkVersion(request: VersionRequest): Observable<VersionResponse> {
        return evlatecAPI.api.checkVersion(request)
    }
}
