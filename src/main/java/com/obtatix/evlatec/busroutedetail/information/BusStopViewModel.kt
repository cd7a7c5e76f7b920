/*
 * Wraps a stop model with non-null fields, using an empty description and zero coordinates where
 * the model has null. It is Serializable, so it can be stored in a Bundle.
 */
package com.obtatix.evlatec.busroutedetail.information

import java.io.Serializable

class BusStopViewModel(model: BusStopModel) : Serializable {

    var description = model.description ?: ""
    var latitude = model.latitude ?: 0.0
    var longitude = model.longitude ?: 0.0

    companion object {
        /**
         * A null list gives an empty list.
         */
        fun createListOfViewModel(list: List<BusStopModel>?): List<BusStopViewModel> {
            return if (list != null) {
                return list.map { BusStopViewModel(it) }
            } else {
                emptyList()
            }
        }
    }
}
