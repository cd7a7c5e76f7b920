package com.obtatix.evlatec.application

import com.obtatix.evlatec.splash.ProfilingResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Client of the profiling API, which gives each device its app id. The base URL is the system
 * property "evlatec.profiling.url". It has no context, so no network check is made before a call.
 */
class ProfilingAPI {
    private val api: API = createRetrofit(
        null,
        System.getProperty("evlatec.profiling.url", "https://profilingapi.example/api/"),
        false
    ).create(API::class.java)

    fun getApi(): API = api

    /**
     * GET profiling?os={os}&imei={deviceId} -> ProfilingResponse
     */
    interface API {
        @GET("profiling")
        fun getEvlatecId(@Query("os") os: Int, @Query("imei") deviceId: String): Observable<ProfilingResponse>
    }
}
