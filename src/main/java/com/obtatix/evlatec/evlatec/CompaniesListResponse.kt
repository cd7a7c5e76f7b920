/*
 * Holds a companies-list reply as Gson maps it from JSON keys such as "Data" and "IsValid": the
 * company entries plus validity, message and type fields.
 */
package com.obtatix.evlatec.evlatec

import com.google.gson.annotations.SerializedName

data class CompaniesListResponse(
        @SerializedName("Data")
        val data: List<CompanyModel>,

        @SerializedName("IsValid")
        val isValid: Boolean,

        @SerializedName("Message")
        val message: String,

        @SerializedName("Type")
        val type: Int,

        @SerializedName("HasMessages")
        val hasMessage: Boolean)
