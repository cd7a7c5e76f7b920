/*
 * View contract for showing found markers and starting a place search from a query.
 */
package com.obtatix.evlatec.searchroute.markerlist

import com.obtatix.evlatec.evlatec.MarkerViewModel

interface IMarkerListView { fun loadFoundResults(markers: ArrayList<MarkerViewModel>)
fun searchPlace(query: String) }
