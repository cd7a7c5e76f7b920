/*
 * One server option; Gson maps the "nombre" key to name, and absent fields stay null.
 */
package com.obtatix.evlatec.options

import com.google.gson.annotations.SerializedName

data class OptionModel (
    @SerializedName("nombre")
    val name: String?,
    @SerializedName("id") val id: Int?
){
    constructor(): this("", 0)
}
