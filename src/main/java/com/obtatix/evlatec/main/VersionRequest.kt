/*
 * Request body that carries the app's current version string to the version check.
 */
package com.obtatix.evlatec.main

import com.google.gson.annotations.SerializedName

data class VersionRequest(@SerializedName("version") val version: String)
