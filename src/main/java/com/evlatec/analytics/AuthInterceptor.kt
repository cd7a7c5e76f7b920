/*
 * OkHttp interceptor that rejects a request before it is sent if no active network is reported.
 * Otherwise it sets the Accept and charset headers, logs the request and passes it down the chain.
 */
package com.evlatec.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class AuthInterceptor(private val context: Context) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The exception is thrown before any connection is attempted, so it surfaces from the
        // Call's execute.
        if (!isNetworkAvailable()) {
            throw Exception("Network Unavailable")
        }

        val request: Request = chain.request().newBuilder()
            .header("Accept", "text/plain")
            .header("charset", "UTF-8")
            .build()

        printRequest(request)

        return chain.proceed(request)
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This only checks that some network is active. It does not check that the network reaches
        // the server.
        return connectivityManager.activeNetworkInfo != null
    }

    @Throws(IOException::class)
    private fun printRequest(request: Request) {
        val buffer = Buffer()

        // A request with no body leaves the buffer empty, so the logged JSON part is blank.
        request.body?.writeTo(buffer)

        val jsString = buffer.readUtf8()

        Log.d(
            "REQUEST", "URL: " + request.url.toString()
                    + " - Method: " + request.method
                    + " - " + "JSON: " + jsString
                    + " - " + "HEADERS :" + request.headers.toString()
        )
    }
}
