package com.obtatix.evlatec.searchroute

val USER_LOCATION = "user_location"

/**
 * Lookups depend on the string "end_marker", not on the constant's name.
 */
val HOW_TO_GET_TO = "end_marker"
