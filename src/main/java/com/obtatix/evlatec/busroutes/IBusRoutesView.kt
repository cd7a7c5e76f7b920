/*
 * The presenter and adapter receive this fragment and report loaded routes and single or multiple
 * selections through these callbacks.
 */
package com.obtatix.evlatec.busroutes

interface IBusRoutesView {
  fun loadBusRoutes(busRoutes: ArrayList<BusRouteViewModel>)
  fun selectBusRoute(busRoute: BusRouteViewModel)
  fun selectMultipleBusRoutes(busRoute: BusRouteViewModel)
}
