/*
 * Searches routes by name for BusRouteAdapter, running performFiltering off the main thread and
 * publishResults on it. One result list is reused, so each search empties and refills the same
 * object.
 */
package com.obtatix.evlatec.busroutes

import android.widget.Filter

class BusRouteFilter(val busRoutes: ArrayList<BusRouteViewModel>,
                        val adapter: BusRouteAdapter) : Filter() {

    private var result = ArrayList<BusRouteViewModel>()

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        adapter.setFilteredItems(results!!.values as ArrayList<BusRouteViewModel>)
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults{
        result.clear()
        val results = FilterResults()
        busRoutes.forEach {
            // Matching ignores case and looks for the search text anywhere in the trimmed name, so
            // "ru" matches " Ruta 5 "; a null name throws.
            val busName = it.name!!.toLowerCase().trim()
            val constraint = constraint.toString().toLowerCase()
            if (busName.contains(constraint)){
                result.add(it)
            }
        }
        results.values = result
        results.count = result.size
        return results
    }

}
