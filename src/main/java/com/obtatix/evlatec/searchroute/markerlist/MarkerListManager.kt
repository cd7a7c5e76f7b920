/*
 * Supplies the data sources for the marker search. The sources are companies and places stored in
 * Realm, matched case-insensitively by name substring; geocoded addresses limited to a city's
 * bounding box; and the latest distinct history entries. Each Realm query opens the default
 * instance, builds model objects from the results and then closes the instance, so callers get
 * plain lists. Address lookup returns an Observable, so the geocoding runs on whichever scheduler
 * the subscriber picks.
 */
package com.obtatix.evlatec.searchroute.markerlist

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.obtatix.evlatec.application.EvlatecAPI
import com.obtatix.evlatec.cities.CityViewModel
import com.obtatix.evlatec.evlatec.CompanyModel
import com.obtatix.evlatec.evlatec.PlaceModel
import com.obtatix.evlatec.realm.CompanyRealm
import com.obtatix.evlatec.realm.HistoryRealm
import com.obtatix.evlatec.realm.PlaceRealm
import com.obtatix.evlatec.searchroute.HistoryModel
import io.reactivex.Observable
import io.realm.Case
import io.realm.Realm
import io.realm.Sort
import java.util.Locale

/**
 * Upper limit on the addresses the geocoder returns for one query.
 */
const val ADDRESS_MAX_RESULT = 10

class MarkerListManager(val context: Context) {

    private var evlatecAPI = EvlatecAPI(context, false)

    fun searchCompanies(companyName: String): List<CompanyModel> {
        val realm = Realm.getDefaultInstance()
        val realmCompanies = realm.where(CompanyRealm::class.java).contains("name", companyName, Case.INSENSITIVE).findAll()
        val companyModels = ArrayList<CompanyModel>()
        for (realmCompany in realmCompanies) {
            companyModels.add(CompanyModel(realmCompany))
        }
        // Closed only after every result has been turned into a model.
        realm.close()
        return companyModels
    }

    fun searchPlaces(placeName: String): List<PlaceModel> {
        val realm = Realm.getDefaultInstance()
        val realmPlaces = realm.where(PlaceRealm::class.java).contains("name", placeName, Case.INSENSITIVE).findAll()
        val placeModels = ArrayList<PlaceModel>()
        for (realmPlace in realmPlaces) {
            placeModels.add(PlaceModel(realmPlace))
        }
        realm.close()
        return placeModels
    }

    fun searchAddress(address: String, city: CityViewModel): Observable<List<Address>> {
        return Observable
            .just(address)
            .map {
                // The search is confined to the rectangle between the city's lower-left and
                // upper-right corners. A null corner throws inside map, so the error reaches the
                // subscriber's onError.
                Geocoder(context, Locale.getDefault()).getFromLocationName(address, ADDRESS_MAX_RESULT,
                    city.lowerLeftLatitude!!, city.lowerLeftLongitude!!, city.upperRightLatitude!!, city.upperRightLongitude!!)
            }
    }

    /**
     * Walks history newest first by date and skips any record whose address is already collected,
     * stopping at five. For example, addresses A,B,A,C,D,E,F give A,B,C,D,E. With fewer than five
     * distinct addresses, all of them are returned.
     */
    fun lastFiveHistoryRecords(): List<HistoryModel> {
        val realm = Realm.getDefaultInstance()
        val results = realm.where(HistoryRealm::class.java).sort("date", Sort.DESCENDING).findAll()
        val records = ArrayList<HistoryModel>()
        for (realmHistoryRecord in results) {
            if (!records.any { it.address == realmHistoryRecord.address }) {
                records.add(HistoryModel(realmHistoryRecord))
            }
            if (records.size == 5) {
                // The early return also closes the instance.
                realm.close()
                return records
            }
        }
        realm.close()
        return records
    }
}
