/*
 * Turns CompanyModel data into non-null values shown as map cluster items. The init block replaces
 * each null field with a default. The ClusterItem overrides then give the clustering library a
 * title, snippet and position.
 */
package com.obtatix.evlatec.evlatec

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import java.io.Serializable

class CompanyViewModel(companyModel: CompanyModel): ClusterItem, Serializable{

    constructor() : this(CompanyModel())

    var id: Int
    var name: String = ""
    var address: String = ""
    var image: String = ""
    var latitude: Double
    var longitude: Double
    var hasPromotions: Boolean


    /**
     * Runs after the property initializers, so this block sets each field's final value, for
     * example a null latitude becomes 0.0.
     */
    init {
        with(companyModel) {
            this@CompanyViewModel.id = this.id ?: 0
            this@CompanyViewModel.name = this.name ?: ""
            this@CompanyViewModel.address = this.address ?: ""
            this@CompanyViewModel.image = this.image ?: ""
            this@CompanyViewModel.latitude = this.latitude ?: 0.0
            this@CompanyViewModel.longitude = this.longitude ?: 0.0
            this@CompanyViewModel.hasPromotions = this.hasPromotion ?: false
        }
    }

    companion object {
        /**
         * A null list yields an empty list; otherwise each model maps to one view model, keeping
         * the input order.
         */
        fun createListOfCompanies(listOfModel: List<CompanyModel>?): List<CompanyViewModel> {

            if (listOfModel != null) {

                val listToReturn = mutableListOf<CompanyViewModel>()

                for (company in listOfModel) {
                    listToReturn.add(CompanyViewModel(company))
                }

                return listToReturn
            } else {

                return listOf()
            }
        }
    }


    override fun getSnippet(): String {
        return address
    }

    override fun getTitle(): String {
        return name
    }

    /**
     * Coordinates that were null are 0.0 here, so such items are placed at 0,0.
     */
    override fun getPosition(): LatLng {
        return LatLng(latitude, longitude)
    }
}
