package com.obtatix.evlatec.utilities

/**
 * Arrow spacing is counted in points, not in distance; a smaller value draws more markers.
 */
private const val DRAW_ARROW_EATCH_TIMES = 5
