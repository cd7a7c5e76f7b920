/*
 * Checks how SearchRouteViewModel takes its two route ids from the first SearchRouteData field,
 * which is a slash-separated list of found routes.
 */
package com.obtatix.evlatec.searchroute

import com.obtatix.evlatec.busroutes.BusRouteModel
import com.obtatix.evlatec.busroutes.BusRouteViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchRouteViewModelTest {

    private fun found(a: String) = SearchRouteViewModel(BusRouteViewModel(BusRouteModel()),
        SearchRouteData(a, "", "", true, 1, 2, 0, 0, ArrayList()))

    @Test
    fun routeIdsComeFromTheFoundRoutesA() {
        val twoLegs = found("12/34")
        assertEquals(listOf(12L, 34L), listOf(twoLegs.getRouteAId(), twoLegs.getRouteBId()))
        val oneLeg = found("12")
        // One id fills both legs, so "12" gives 12 for route A and route B.
        assertEquals(listOf(12L, 12L), listOf(oneLeg.getRouteAId(), oneLeg.getRouteBId()))
    }
}
