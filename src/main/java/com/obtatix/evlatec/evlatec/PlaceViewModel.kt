/*
 * Adapts a PlaceModel into a non-null, serializable item for map clustering, titled by name with
 * the address as snippet.
 */
package com.obtatix.evlatec.evlatec

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import java.io.Serializable
import java.util.ArrayList

class PlaceViewModel(placeModel: PlaceModel) : ClusterItem, Serializable {
    override fun getSnippet(): String {
        return address
    }

    override fun getTitle(): String {
        return name
    }

    override fun getPosition(): LatLng {
        return LatLng(latitude, longitude)
    }

    /**
     * Each null field in the model falls back to 0 or an empty string, so a place with no latitude
     * is placed at 0.0.
     */
    var id: Int = placeModel.id ?: 0
    var name: String = placeModel.name ?: ""
    var address: String = placeModel.address ?: ""
    var type: Int = placeModel.type ?: 0
    var latitude: Double = placeModel.latitude ?: 0.0
    var longitude: Double = placeModel.longitude ?: 0.0

    constructor() : this(PlaceModel())

    companion object {
        // A null input gives an empty list, and otherwise there is one item per model, in order.
        fun createListOfPlaces(listOfModels: List<PlaceModel>?): List<PlaceViewModel> {
            if (listOfModels != null) {
                val list = ArrayList<PlaceViewModel>()
                listOfModels.forEach { list.add(PlaceViewModel(it)) }
                return list
            } else {
                return emptyList()
            }
        }
    }
}
