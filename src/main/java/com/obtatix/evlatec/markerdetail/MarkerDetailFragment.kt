package com.obtatix.evlatec.markerdetail

/**
 * Private to this file; other files cannot refer to this key.
 */
private const val VIEW = "view"
