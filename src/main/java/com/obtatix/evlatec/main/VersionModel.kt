/*
 * Version-check reply mapped by Gson from the server's JSON names; the no-argument constructor
 * sets both flags to false.
 */
package com.obtatix.evlatec.main

import com.google.gson.annotations.SerializedName

data class VersionModel(@SerializedName("nueva_version") val newVersion: Boolean?,
                        @SerializedName("avanzar") val update: Boolean?,
                        @SerializedName("mensaje") val message: String?) {

    constructor() : this(
        false,
        false,
        ""
    )
}
