/*
 * Report result payload; Gson fills name from the "folio" key.
 */
package com.obtatix.evlatec.options

import com.google.gson.annotations.SerializedName

data class SendReportModel (
    @SerializedName("folio")
    val name: String?,
    @SerializedName("id") val id: Int?
){
    constructor(): this("", 0)
}
