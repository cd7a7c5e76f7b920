package com.obtatix.evlatec.utilities

private const val PREF_NAME = "com.sazmovil.fragment.location"
private const val SHOW_PERMISSION_DIALOG = "show_permission_dialog"
/**
 * Matched in onRequestPermissionsResult to pick out this fragment's request.
 */
private const val PERMISSION_CODE = 1
/**
 * Both are 2000 ms: updates every 2 s, and never faster.
 */
private const val UPDATE_INTERVAL = 2000L
private const val FASTEST_INTERVAL = 2000L
