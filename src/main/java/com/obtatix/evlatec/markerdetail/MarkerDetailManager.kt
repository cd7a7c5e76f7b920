/*
 * Supplies marker detail data from two sources. Promotions come from the remote API as an
 * Observable, unwrapped to the response's data list. Companies and places are read synchronously
 * from the default Realm by id and converted to plain models before that Realm is closed, and the
 * result is null when no row matches.
 */
package com.obtatix.evlatec.markerdetail

import android.content.Context

import com.obtatix.evlatec.application.EvlatecAPI
import com.obtatix.evlatec.evlatec.CompanyModel
import com.obtatix.evlatec.evlatec.PlaceModel
import com.obtatix.evlatec.realm.CompanyRealm
import com.obtatix.evlatec.realm.PlaceRealm

import io.reactivex.Observable
import io.realm.Realm

class MarkerDetailManager(val context: Context) {
    private var evlatecAPI: EvlatecAPI = EvlatecAPI(context, false)

    fun retreiveListOfPromotion(companyId: Int): Observable<List<PromotionModel>> {
        return evlatecAPI.api.getPromotions(companyId).map { response -> response.data }
    }

    fun getCompany(id: Int): CompanyModel? {
        var company: CompanyModel? = null
        // Each lookup opens and closes its own Realm instance on the calling thread.
        val realm = Realm.getDefaultInstance()
        val row = realm.where(CompanyRealm::class.java).equalTo("id", id).findFirst()
        if (row != null) {
            company = CompanyModel(row)
        }
        realm.close()
        return company
    }

    fun getPlace(id: Int): PlaceModel? {
        var place: PlaceModel? = null
        val realm = Realm.getDefaultInstance()
        val row = realm.where(PlaceRealm::class.java).equalTo("id", id).findFirst()
        if (row != null) {
            place = PlaceModel(row)
        }
        realm.close()
        return place
    }
}
