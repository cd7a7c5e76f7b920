/*
 * User action types, each paired with its lowercase string; getAction maps a string back to its
 * action.
 */
package com.evlatec.analytics.enums

enum class Actions(val value: String) {
    SUBMIT("submit"),
    SELECT("select"),
    SWIPE("swipe"),
    SEARCH("search"),
    VIEW("view");

    companion object {
        fun getAction(value: String): Actions? {
            // Matching is exact and case-sensitive, so any other string gives null.
            return when (value) {
                "submit" -> SUBMIT
                "select" -> SELECT
                "swipe" -> SWIPE
                "search" -> SEARCH
                "view" -> VIEW
                else -> null
            }
        }
    }
}
