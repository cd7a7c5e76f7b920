package com.obtatix.evlatec.busroutedetail.map

/**
 * Key under which the bus route id is passed to the route map screen.
 */
const val BUS_ROUTE_ID = "busRouteId"
