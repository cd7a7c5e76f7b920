/*
 * Turns a CityModel into a view-ready city whose fields are all non-null, using 0, 0.0, an empty
 * string or false wherever the parsed value is missing; createListOfCities applies this to a whole
 * list.
 */
package com.obtatix.evlatec.cities

class CityViewModel(cityModel: CityModel){
    var name: String
    var id: Int
    var hasPaymentOption: Boolean
    var lowerLeftLatitude: Double
    var lowerLeftLongitude: Double
    var upperRightLatitude: Double
    var upperRightLongitude: Double
    var latitude: Double
    var longitude: Double

    init {
        name = ""
        // Defaults make a missing value look like a real one: a null id becomes 0 and a null
        // latitude 0.0.
        id = cityModel.id ?: 0
        name = cityModel.name ?: ""
        hasPaymentOption = cityModel.hasPaymentOption ?: false
        lowerLeftLatitude = cityModel.lowerLeftLatitude ?: 0.0
        lowerLeftLongitude = cityModel.lowerLeftLongitude ?: 0.0
        upperRightLatitude = cityModel.upperRightLatitude ?: 0.0
        upperRightLongitude = cityModel.upperRightLongitude ?: 0.0
        latitude = cityModel.latitude ?: 0.0
        longitude = cityModel.longitude ?: 0.0
    }

    companion object {
        fun createListOfCities(cities: List<CityModel>?): List<CityViewModel> {
            val listOfCitiesViewModel= mutableListOf<CityViewModel>()
            if(cities!=null){
                for(c in cities)listOfCitiesViewModel.add(CityViewModel(c))
            }

            return listOfCitiesViewModel
        }
    }

}
