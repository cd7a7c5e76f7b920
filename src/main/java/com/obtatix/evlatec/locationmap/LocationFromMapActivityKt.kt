/*
 * Intent extra keys and request code shared by the map picker and its callers.
 */
@file:JvmName("LocationFromMapActivityKt")

package com.obtatix.evlatec.locationmap

val CHOOSE_MARKER = "choose_marker"

val MARKER_FROM_MAP = "marker_from_map"

val CHOOSE_FROM_MAP_CODE = 1
