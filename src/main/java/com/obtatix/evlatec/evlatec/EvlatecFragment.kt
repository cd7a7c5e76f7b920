package com.obtatix.evlatec.evlatec

// Estatic fields
val DEFAULT_ZOOM = 15F

/**
 * This is closer than DEFAULT_ZOOM (15), for when the map centres on the user.
 */
val USER_LOCATION_ZOOM = 18F

val DURATION_OF_ALPHA_ANIMATION = 300L
