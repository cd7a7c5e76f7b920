package com.obtatix.evlatec.searchroute.markermap

/**
 * Private to this file, so no other file can use these keys.
 */
private const val START_POINT = "start_point"
private const val END_POINT = "end_point"
