/*
 * Asks for a city's routes; the results return through IBusRoutesView.
 */
package com.obtatix.evlatec.busroutes

interface IBusRoutesPresenter{
  fun retreiveListOfBusRoutes(cityId: Int)
}
