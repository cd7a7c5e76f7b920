/*
 * Immutable copy of a history entry; the secondary constructor reads a HistoryRealm back,
 * mirroring the HistoryRealm(model) constructor.
 */
package com.obtatix.evlatec.searchroute

import com.obtatix.evlatec.realm.HistoryRealm

data class HistoryModel(
        val date: Long,
        val name: String,
        val address: String,
        val latitude: Double,
        val longitude: Double) {

    constructor(realm: HistoryRealm) : this(
            date = realm.date,
            name = realm.name,
            address = realm.address,
            latitude = realm.latitude,
            longitude = realm.longitude)
}
