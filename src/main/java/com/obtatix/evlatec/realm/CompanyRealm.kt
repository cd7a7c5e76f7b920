/*
 * Copies a company model into a Realm record keyed by id. Each null becomes a default: 0, 0.0, an
 * empty string or false.
 */
package com.obtatix.evlatec.realm

import com.obtatix.evlatec.evlatec.CompanyModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class CompanyRealm : RealmObject {

    @PrimaryKey
    var id: Int = 0
    var name: String = ""
    var address: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var image: String = ""
    var hasPromotion: Boolean = false

    constructor() {
        name = ""
        address = ""
        image = ""
    }

    /**
     * A null id becomes 0, so all companies without an id share that key value.
     */
    constructor(companyModel: CompanyModel) : this() {
        id = companyModel.id ?: 0
        name = companyModel.name ?: ""
        address = companyModel.address ?: ""
        latitude = companyModel.latitude ?: 0.0
        longitude = companyModel.longitude ?: 0.0
        image = companyModel.image ?: ""
        hasPromotion = companyModel.hasPromotion ?: false
    }

    companion object {
        /**
         * A null input gives an empty list. Otherwise the output keeps the input order and holds
         * unmanaged objects.
         */
        fun createListOfCompaniesRealm(listOfModels: List<CompanyModel>?): List<CompanyRealm> {
            val list: MutableList<CompanyRealm> = ArrayList()
            listOfModels?.forEach { model -> list.add(CompanyRealm(model)) }
            return list
        }
    }

}
