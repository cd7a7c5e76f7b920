/*
 * View contract for showing a list of cities and selecting one.
 */
package com.obtatix.evlatec.cities

interface ICitiesListView {
    fun loadCities(cities: ArrayList<CityViewModel>)
    fun selectCity(cityViewModel: CityViewModel)
}
