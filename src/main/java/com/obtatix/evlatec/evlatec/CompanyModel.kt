/*
 * Describes one company branch decoded by Gson from JSON keys. Every field is nullable, so absent
 * keys arrive as null. A model can also be built from a stored CompanyRealm record or filled with
 * fixed defaults.
 */
package com.obtatix.evlatec.evlatec

import com.obtatix.evlatec.realm.CompanyRealm
import com.google.gson.annotations.SerializedName

data class CompanyModel(
        @SerializedName("sucursalID")
        val id : Int?,

        @SerializedName("nombre")
        val name: String?,

        @SerializedName("direccion")
        val address: String?,

        @SerializedName("imagen")
        val image: String?,

        @SerializedName("latitud")
        val latitude: Double?,

        @SerializedName("longitud")
        val longitude: Double?,

        @SerializedName("tienePromocion")
        val hasPromotion: Boolean?) {

    /**
     * Passes each CompanyRealm field to the primary constructor in its parameter order.
     */
    constructor(companyRealm: CompanyRealm): this(
            companyRealm.id,
            companyRealm.name,
            companyRealm.address,
            companyRealm.image,
            companyRealm.latitude,
            companyRealm.longitude,
            companyRealm.hasPromotion)

    /**
     * Builds a model with zero, empty-string and false values; CompanyViewModel's no-argument
     * constructor starts from this.
     */
    constructor() : this(0,
            "",
            "",
            "",
            0.0,
            0.0,
            false)

}
