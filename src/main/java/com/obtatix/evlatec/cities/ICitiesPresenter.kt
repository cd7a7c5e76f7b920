/*
 * Presenter contract for loading the city list and deleting all entries.
 */
package com.obtatix.evlatec.cities

interface ICitiesPresenter {
    fun deleteAll()
    fun retreiveListOfCities()
}
