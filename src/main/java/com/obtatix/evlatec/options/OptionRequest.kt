/*
 * Report body sent to the server, with Gson writing each property under its annotated key; the
 * presenter sets userId to 0.
 */
package com.obtatix.evlatec.options

import com.google.gson.annotations.SerializedName

data class OptionRequest(
    @SerializedName("tipoInformacionEspecialID")
    val optionId: Int,
    @SerializedName("valor")
    val value: String,
    @SerializedName("usuarioID")
    val userId: Int,
    @SerializedName("ciudadID")
    val cityId: Int,
    @SerializedName("identificadorID")
    val identifyId: String
)
