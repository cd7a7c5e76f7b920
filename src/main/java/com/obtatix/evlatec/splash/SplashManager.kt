/*
 * Asks ProfilingAPI for this device's evlatec id and returns the call as an RxJava Observable that
 * the caller subscribes to.
 */
package com.obtatix.evlatec.splash

import android.content.Context

import com.evlatec.analytics.EvlatecAnalytics
import com.obtatix.evlatec.application.ProfilingAPI

import io.reactivex.Observable

/**
 * Builds the profiling request from the device id given by EvlatecAnalytics.
 */
class SplashManager(val context: Context) {
    /**
     * Passed as the first argument of getEvlatecId alongside the device id.
     */
    private val ANDROID: Int = 1
    private var profilingAPI: ProfilingAPI = ProfilingAPI()

    fun requestEvlatecId(): Observable<ProfilingResponse> {
        val deviceId: String = EvlatecAnalytics.getDeviceId(context)
        return profilingAPI.getApi().getEvlatecId(ANDROID, deviceId)
    }
}
