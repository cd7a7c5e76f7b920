/*
 * Contract for a view that receives a loaded route to display.
 */
package com.obtatix.evlatec.busroutedetail.information

import com.obtatix.evlatec.busroutes.BusRouteViewModel

interface IRouteDetailView {
    fun loadBusRouteDetail(busRouteViewModel: BusRouteViewModel)
}
