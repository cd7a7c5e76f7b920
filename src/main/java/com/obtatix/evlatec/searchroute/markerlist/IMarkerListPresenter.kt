/*
 * Presenter contract for searching places that match a text query within a given city.
 */
package com.obtatix.evlatec.searchroute.markerlist

import com.obtatix.evlatec.cities.CityViewModel

interface IMarkerListPresenter { fun searchPlaces(query: String, city: CityViewModel) }
