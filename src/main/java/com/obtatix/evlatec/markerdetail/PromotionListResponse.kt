/*
 * Gson envelope for the promotion list reply: the promotions under Data, plus a validity flag,
 * message text, a type code and a has-messages flag.
 */
package com.obtatix.evlatec.markerdetail

import com.google.gson.annotations.SerializedName

data class PromotionListResponse(
    @SerializedName("Data")
    val data: List<PromotionModel>,
    @SerializedName("IsValid")
    val isValid: Boolean,
    @SerializedName("Message")
    val message: String,
    @SerializedName("Type")
    val type: Int,
    @SerializedName("HasMessages")
    val hasMessage: Boolean

)
