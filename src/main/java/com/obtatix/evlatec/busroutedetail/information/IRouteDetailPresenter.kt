/*
 * Contract for requesting a route's detail by its id.
 */
package com.obtatix.evlatec.busroutedetail.information

interface IRouteDetailPresenter {
    fun getRouteDetail(routeId: Int)
}
