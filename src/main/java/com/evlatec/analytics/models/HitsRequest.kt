/*
 * Wraps a list of HitRequest objects, which Gson writes under the key "hits".
 */
package com.evlatec.analytics.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class HitsRequest(@field:SerializedName("hits")
                           val hits: ArrayList<HitRequest>)
