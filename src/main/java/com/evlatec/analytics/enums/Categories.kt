/*
 * Category types with their strings; ROUTES uses "route".
 */
package com.evlatec.analytics.enums

enum class Categories(val value: String) {
    CITY("city"),
    MARKER("marker"),
    ROUTES("route");

    companion object {
        fun getCategory(value: String): Categories? {
            // An unknown or differently cased string returns null.
            return when (value) {
                "marker" -> MARKER
                "city" -> CITY
                "route" -> ROUTES
                else -> null
            }
        }
    }
}
