/*
 * Turns each nullable BusModel into display values: 0 for ids and orientation, an empty name, and
 * 0.0 coordinates.
 */
package com.obtatix.evlatec.searchroute.markermap

class BusViewModel(model: BusModel) {
    var providerId = model.providerId ?: 0
    var name = model.name ?: ""
    var latitude = model.latitude ?: 0.0
    var longitude = model.longitude ?: 0.0
    var orientation: Int? = model.orientation ?: 0

    companion object {
        /**
         * Null input gives an empty list; otherwise one view model per bus, in the same order,
         * inside an ArrayList.
         */
        fun createListOfViewModel(listOfModels: List<BusModel>?): List<BusViewModel> {
            return listOfModels?.let {
                val listOfViewModels = ArrayList<BusViewModel>()
                for (model in listOfModels) {
                    listOfViewModels.add(BusViewModel(model))
                }
                listOfViewModels
            } ?: emptyList()
        }
    }
}
