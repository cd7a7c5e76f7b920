package com.obtatix.evlatec.searchroute

import com.obtatix.evlatec.busroutes.BusRouteViewModel

data class SearchRouteViewModel(val route: BusRouteViewModel, val data: SearchRouteData) {
    private var routeAId: Long = 0
    private var routeBId: Long = 0

    /**
     * Parses and caches the first id in data.routeIds, e.g. "12/34" gives 12. Zero counts as not
     * cached, and non-numeric text throws.
     */
    fun getRouteAId(): Long {
        if (routeAId != 0L)
            return routeAId

        val ids = data.routeIds.split("/")
        routeAId = if (ids.isNotEmpty())
            ids[0].toLong()
        else
            data.routeIds.toLong()

        return routeAId
    }

    /**
     * Second id in data.routeIds, e.g. "12/34" gives 34; with no slash, "12" gives 12, the same as
     * getRouteAId.
     */
    fun getRouteBId(): Long? {
        if (routeBId != 0L)
            return routeBId

        val ids = data.routeIds.split("/")
        routeBId = if (ids.size >= 2)
            ids[1].toLong()
        else
            data.routeIds.toLong()

        return routeBId
    }

    fun hasGPS(): Boolean = data.gps
}
