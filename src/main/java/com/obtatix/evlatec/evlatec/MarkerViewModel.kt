/*
 * Builds one map marker type that the clustering library can place, from any of several sources: a
 * search history entry, a place, a company or a geocoded Android Address. Each constructor copies
 * the name, address and coordinates and sets markerType to the matching kind. getPosition rebuilds
 * a LatLng from the stored coordinates on every call. Place and company markers also keep the
 * source view model and its id, while other sources leave id at 0 and those models at their
 * defaults. The companion functions map whole lists, keeping the input order.
 */
package com.obtatix.evlatec.evlatec

import android.location.Address
import com.obtatix.evlatec.searchroute.HistoryModel
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import java.io.Serializable
import java.util.ArrayList

class MarkerViewModel : ClusterItem, Serializable {

    override fun getSnippet(): String {
        return name
    }

    override fun getTitle(): String {
        return address
    }

    override fun getPosition(): LatLng {
        return LatLng(latitude, longitude)
    }

    var id: Int = 0
    var markerType: MarkerType = MarkerType.BOTTOM
    var name = ""
    var address = ""
    /**
     * Coordinates stay 0.0 unless a constructor sets them, so a marker built from only a name and
     * type sits at latitude 0, longitude 0.
     */
    var latitude = 0.0
    var longitude = 0.0
    var companyModel = CompanyViewModel()
    var placeModel = PlaceViewModel()

    constructor()

    constructor(name: String, type: MarkerType) {
        this.name = name
        this.markerType = type
    }

    constructor(name: String, address: String, latLng: LatLng, type: MarkerType) {
        this.name = name
        this.address = address
        this.latitude = latLng.latitude
        this.longitude = latLng.longitude
        this.markerType = type
    }

    constructor(historyModel: HistoryModel) {
        markerType = MarkerType.HISTORY
        name = historyModel.name
        address = historyModel.address
        latitude = historyModel.latitude
        longitude = historyModel.longitude
    }

    constructor(placeViewModel: PlaceViewModel) {
        id = placeViewModel.id
        markerType = MarkerType.PLACE
        name = placeViewModel.name
        address = placeViewModel.address
        latitude = placeViewModel.latitude
        longitude = placeViewModel.longitude
        placeModel = placeViewModel
    }

    constructor(companyViewModel: CompanyViewModel) {
        id = companyViewModel.id
        markerType = MarkerType.COMPANY
        name = companyViewModel.name
        address = companyViewModel.address
        latitude = companyViewModel.latitude
        longitude = companyViewModel.longitude
        companyModel = companyViewModel
    }

    constructor(addressModel: Address) {
        markerType = MarkerType.ADDRESS
        var stringBuilder = StringBuilder("")
        // The range includes maxAddressLineIndex itself, and with no lines that index is -1, so
        // the range is empty and name stays empty. Lines A and B give "A\nB\n", with a trailing
        // newline, stored as both name and address.
        for (i: Int in 0..addressModel.maxAddressLineIndex) {
            stringBuilder.append(addressModel.getAddressLine(i))
            stringBuilder.append("\n")
        }
        name = stringBuilder.toString()
        address = stringBuilder.toString()
        latitude = addressModel.latitude
        longitude = addressModel.longitude
    }

    companion object {

        fun createMarkersFromCompanies(companies: List<CompanyModel>): List<MarkerViewModel> {
            val list = ArrayList<MarkerViewModel>()
            companies.forEach { list.add(MarkerViewModel(CompanyViewModel(it))) }
            return list
        }

        fun createMarkersFromPlaces(places: List<PlaceModel>): List<MarkerViewModel> {
            val list = ArrayList<MarkerViewModel>()
            places.forEach { list.add(MarkerViewModel(PlaceViewModel(it))) }
            return list
        }

        fun createMarkersFromAddress(addresses: List<Address>): List<MarkerViewModel> {
            val list = ArrayList<MarkerViewModel>()
            addresses.forEach { list.add(MarkerViewModel(it)) }
            return list
        }
    }
}
