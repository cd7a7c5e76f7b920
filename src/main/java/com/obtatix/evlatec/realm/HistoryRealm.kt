/*
 * Persists one search-history entry as a Realm object keyed by its date, copied field by field
 * from a HistoryModel. Two entries with the same date share one primary key.
 */
package com.obtatix.evlatec.realm

import com.obtatix.evlatec.searchroute.HistoryModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class HistoryRealm() : RealmObject() {

    @PrimaryKey
    var date: Long = 0
    var name: String = ""
    var address: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    constructor(model: HistoryModel) : this() {
        date = model.date
        name = model.name
        address = model.address
        latitude = model.latitude
        longitude = model.longitude
    }

    companion object {

        /**
         * Converts in input order; a null list yields an empty list rather than null.
         */
        fun createListOfRealm(listOfModels: List<HistoryModel>?): List<HistoryRealm> {
            val arrayOfRealm = arrayListOf<HistoryRealm>()
            listOfModels?.forEach {
                arrayOfRealm.add(HistoryRealm(it))
            }
            return arrayOfRealm
        }

    }
}
