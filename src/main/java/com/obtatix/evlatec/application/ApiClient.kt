package com.obtatix.evlatec.application

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.obtatix.evlatec.exceptions.EvlatecException
import com.obtatix.evlatec.exceptions.InternetException
import com.obtatix.evlatec.exceptions.SessionException
import com.obtatix.evlatec.session.SessionManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Seconds, used for both the connect and the read timeout.
 */
private const val SERVER_TIME_OUT = 60L

/**
 * Builds the Retrofit client shared by the app's REST APIs. Every call passes through
 * ApiInterceptor.
 */
fun createRetrofit(context: Context?, baseUrl: String, withToken: Boolean): Retrofit {
    val okHttpClient = OkHttpClient()
        .newBuilder()
        .addInterceptor(ApiInterceptor(context, withToken))
        .connectTimeout(SERVER_TIME_OUT, TimeUnit.SECONDS)
        .readTimeout(SERVER_TIME_OUT, TimeUnit.SECONDS)
        .build()

    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(okHttpClient)
        .build()
}

/**
 * Turns the REST failures into the app's exceptions, which ObserverManager handles: no active
 * network gives InternetException, HTTP 401 gives SessionException and any other failed reply that
 * carries a "Message" gives EvlatecException with it. A successful reply reaches the caller, which
 * reads its "IsValid" itself. With withToken the session token is sent in the Authorization header.
 * Without a context the network check is skipped.
 */
class ApiInterceptor(private val context: Context?, private val withToken: Boolean) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (context != null && !isNetworkAvailable(context)) {
            throw InternetException("Sin conexión a internet")
        }

        val builder = chain.request().newBuilder()
        if (withToken && context != null) {
            builder.header("Authorization", SessionManager(context).getToken())
        }
        val request = builder.build()
        Log.d("REQUEST", "URL: " + request.url + " - Method: " + request.method)

        val response = chain.proceed(request)
        if (response.code == 401) {
            response.close()
            throw SessionException("Sesión expirada")
        }

        val message = if (response.isSuccessful) null else errorMessage(response.peekBody(Long.MAX_VALUE).string())
        if (message != null) {
            response.close()
            throw EvlatecException(message)
        }
        return response
    }

    /**
     * The "Message" of a JSON object, else null.
     */
    private fun errorMessage(body: String): String? {
        try {
            val json = JsonParser.parseString(body)
            if (json.isJsonObject) {
                val message = json.asJsonObject.get("Message")
                if (message != null && message.isJsonPrimitive) return message.asString
            }
        } catch (e: Exception) {
        }
        return null
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo != null
    }
}
