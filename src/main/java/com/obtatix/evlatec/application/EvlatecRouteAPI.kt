package com.obtatix.evlatec.application

import android.content.Context
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Client of the walking-directions API. The base URL is the system property
 * "evlatec.routeapi.url".
 */
class EvlatecRouteAPI(context: Context, withToken: Boolean) {
    val api: API = createRetrofit(
        context,
        System.getProperty("evlatec.routeapi.url", "https://routeapi.example/api/"),
        withToken
    ).create(API::class.java)

    /**
     * GET directions?origin={lat,lng}&destination={lat,lng}&key={key}&mode={mode} -> raw JSON body
     */
    interface API {
        @GET("directions")
        fun getJson(
            @Query("origin") origin: String,
            @Query("destination") destination: String,
            @Query("key") key: String,
            @Query("mode") mode: String
        ): Observable<ResponseBody>
    }
}
