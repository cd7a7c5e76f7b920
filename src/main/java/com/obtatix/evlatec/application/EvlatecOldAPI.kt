package com.obtatix.evlatec.application

import android.content.Context
import com.obtatix.evlatec.searchroute.markermap.BusRequest
import com.obtatix.evlatec.searchroute.markermap.BusResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Client of the older bus API. The base URL is the system property "evlatec.oldapi.url".
 */
class EvlatecOldAPI(context: Context) {
    val api: API = createRetrofit(
        context,
        System.getProperty("evlatec.oldapi.url", "https://evlatecoldapi.example/api/"),
        false
    ).create(API::class.java)

    /**
     * POST buses   body BusRequest -> BusResponse
     */
    interface API {
        @POST("buses")
        fun getListOfBuses(@Body request: BusRequest): Observable<BusResponse>
    }
}
