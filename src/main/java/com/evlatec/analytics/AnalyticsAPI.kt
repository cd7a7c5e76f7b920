/*
 * Builds one Retrofit client for the analytics backend when an AnalyticsAPI is constructed and
 * exposes it as api. Calls go through an OkHttp client that carries AuthInterceptor and has
 * 60-second connect and read timeouts. Gson serializes bodies using a date pattern with second
 * precision. The base URL is read from the evlatec.analytics.url system property when the file
 * loads, and falls back to the default host if the property is missing.
 */
package com.evlatec.analytics

import android.content.Context
import com.evlatec.analytics.models.HitsRequest
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

private val BASE_URL: String = System.getProperty("evlatec.analytics.url", "https://analyticsapi.example/api/")
private const val SERVER_TIME_OUT = 60
private const val CURRENT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

class AnalyticsAPI(val context: Context) {
    val api: API

    init {
        val gson = GsonBuilder()
            .setDateFormat(CURRENT_DATE_FORMAT)
            .create()

        val authInterceptor = AuthInterceptor(context)
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .addInterceptor(authInterceptor)
            .connectTimeout(SERVER_TIME_OUT.toLong(), TimeUnit.SECONDS)
            .readTimeout(SERVER_TIME_OUT.toLong(), TimeUnit.SECONDS)
            .build()

        api =
            Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build()
                .create(API::class.java)
    }

    interface API {
        /**
         * This returns a plain Call, which the caller must execute itself. The RxJava adapter is
         * registered but does not apply to this return type.
         */
        @POST("analytics")
        fun submitHits(@Body body: HitsRequest): Call<ResponseBody>
    }
}
