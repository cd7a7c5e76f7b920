package com.obtatix.evlatec.evlatec

/**
 * Only COMPANY, PLACE and ADDRESS are matched by the renderer. Every other type gets the generic
 * evlatec icon.
 */
enum class MarkerType {
    COMPANY,
    PLACE,
    EVLATEC,
    ADDRESS,
    MY_LOCATION,
    HEADER,
    BOTTOM,
    HISTORY
}
