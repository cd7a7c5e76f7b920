/*
 * Turns each PromotionModel into a display-ready PromotionViewModel whose start and end are epoch
 * milliseconds, and the companion maps a whole nullable list at once.
 */
package com.obtatix.evlatec.markerdetail

import java.text.SimpleDateFormat
import java.util.ArrayList

class PromotionViewModel(promotionModel: PromotionModel){

    var id: Int = 0
    var name: String = ""
    var image: String = ""
    var urlPromotion: String = ""
    var begin: Long = 0
    var end: Long = 0

    init {
        id = promotionModel.id
        name = promotionModel.name
        image = promotionModel.image
        urlPromotion = promotionModel.urlPromotion

        // Both dates are parsed as yyyy-MM-dd'T'HH:mm:ss in the device's default time zone, and
        // text of any other shape throws ParseException from init.
        val inicio = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(promotionModel.begin)
        begin = inicio.time

        val vigencia = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(promotionModel.end)
        end = vigencia.time
    }

    companion object {
        /**
         * A null list yields an empty list rather than null.
         */
        fun createListOfPromotion(listOfModels: List<PromotionModel>?): List<PromotionViewModel> {
            return if (listOfModels != null) {
                val resp = ArrayList<PromotionViewModel>()
                for (model in listOfModels) {
                    resp.add(PromotionViewModel(model))
                }
                resp
            } else {
                emptyList()
            }
        }
    }
}
