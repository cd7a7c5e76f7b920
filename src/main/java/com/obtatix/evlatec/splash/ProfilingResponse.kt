/*
 * Top-level profiling reply; the nullable data holds the ProfilingData read from the JSON "data"
 * field.
 */
package com.obtatix.evlatec.splash

import com.google.gson.annotations.SerializedName

data class ProfilingResponse(@SerializedName("data") val data: ProfilingData?)
