package com.obtatix.evlatec.application

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs the app's events to Firebase Analytics, one event name per category.
 */
object EvlatecAnalytics {

    enum class Category { CITY, SEARCH_ROUTE, MARKER, PLACE, BUS_ROUTE }

    fun logEvent(context: Context, data: Bundle, category: Category) {
        FirebaseAnalytics.getInstance(context).logEvent(category.name.lowercase(), data)
    }
}
