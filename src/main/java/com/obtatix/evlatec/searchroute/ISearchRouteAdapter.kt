/*
 * Contract with a single callback for measuring the view pager.
 */
package com.obtatix.evlatec.searchroute

interface ISearchRouteAdapter {

    fun onMeasureViewPager()
}
