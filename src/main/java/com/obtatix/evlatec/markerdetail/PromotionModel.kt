/*
 * Gson model of one promotion as the server sends it, mapping its JSON keys to fields; start and
 * end stay raw strings until PromotionViewModel parses them.
 */
package com.obtatix.evlatec.markerdetail

import com.google.gson.annotations.SerializedName

data class PromotionModel(

    @SerializedName("promocionID")
    val id: Int,
    @SerializedName("nombre")
    val name: String,
    @SerializedName("descripcion")
    val description: String,
    @SerializedName("imagen")
    val image: String,
    @SerializedName("inicio")
    val begin: String,
    @SerializedName("vigencia")
    val end: String,
    @SerializedName("urlPromocion")
    val urlPromotion: String
)
