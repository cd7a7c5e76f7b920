/*
 * Fetches a city's companies and places from EvlatecAPI and keeps a copy in Realm as a local
 * cache. For each network Observable, the map step first deletes every stored row of that type and
 * then writes the new list, so the cache holds only the latest response. The overloads without
 * arguments read the cache back into plain models. getAddressFromLocation reverse-geocodes a point
 * with the platform Geocoder.
 */
package com.obtatix.evlatec.evlatec

import android.content.Context
import android.location.Address
import android.location.Geocoder

import com.obtatix.evlatec.application.EvlatecAPI
import com.obtatix.evlatec.realm.CompanyRealm
import com.obtatix.evlatec.realm.PlaceRealm
import com.google.android.gms.maps.model.LatLng

import io.reactivex.Observable
import io.realm.Realm

import java.util.Locale

class EvlatecManager(val context: Context) {
    private var evlatecAPI = EvlatecAPI(context, false)

    /**
     * The delete and the save run inside map, on whatever thread the Observable emits on, and each
     * opens its own Realm instance. If response.data is null, the old rows are still deleted and
     * nothing new is saved.
     */
    fun retrieveListOfCompanies(cityId: Int): Observable<List<CompanyModel>> {
        return evlatecAPI.api.getCompanies(cityId).map { response ->
            deleteCompanies()
            saveCompanies(response.data)
            response.data
        }
    }

    /**
     * Copies every cached row into a CompanyModel before closing the Realm, because managed Realm
     * objects cannot be read after close; an empty cache gives an empty list.
     */
    fun retrieveListOfCompanies(): List<CompanyModel> {
        val realm = Realm.getDefaultInstance()
        val list = realm.where(CompanyRealm::class.java).findAll()
        val companies = ArrayList<CompanyModel>()
        for (company in list){
            companies.add(CompanyModel(company))
        }
        realm.close()
        return companies
    }

    fun retrieveListOfPlaces(cityId: Int): Observable<List<PlaceModel>> {
        return evlatecAPI.api.getPlaces(cityId).map { response ->
            deletePlaces()
            savePlaces(response.data)
            response.data
        }
    }

    fun retrieveListOfPlaces(): List<PlaceModel> {
        val realm = Realm.getDefaultInstance()
        val list = realm.where(PlaceRealm::class.java).findAll()
        val places = ArrayList<PlaceModel>()
        for (place in list){
            places.add(PlaceModel(place))
        }
        realm.close()
        return places
    }

    fun saveCompanies(companies: List<CompanyModel>?){
        companies?.let {
            val realm = Realm.getDefaultInstance()
            val companiesRealm = CompanyRealm.createListOfCompaniesRealm(it)
            // copyToRealmOrUpdate inserts or updates rows by primary key in one transaction, and
            // use closes the Realm afterwards.
            realm.use { realm.executeTransaction { realm.copyToRealmOrUpdate(companiesRealm) } }
        }
    }

    fun savePlaces(places: List<PlaceModel>?){
        places?.let {
            val realm = Realm.getDefaultInstance()
            val placesRealm = PlaceRealm.createListOfPlacesRealm(it)
            realm.use { realm.executeTransaction { realm.copyToRealmOrUpdate(placesRealm) } }
        }
    }

    fun deleteCompanies(){
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.where(CompanyRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
    }

    fun deletePlaces(){
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.where(PlaceRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Asks for at most one address in the default locale. Any exception, such as an unavailable
     * geocoder service, is printed and gives an empty list.
     */
    fun getAddressFromLocation(location: LatLng): List<Address>{
        val geocoder = Geocoder(context, Locale.getDefault())
        try {
            return geocoder.getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: Exception){
            e.printStackTrace()
        }
        return listOf()
    }
}
