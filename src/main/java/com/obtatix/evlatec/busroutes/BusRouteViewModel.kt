/*
 * Turns a BusRouteModel into a Serializable form with non-null fields for display. The init block
 * copies each model value that is present and keeps the declared default otherwise, then builds
 * child view models for services and stops. fareFormat is recomputed from fare on every read, so a
 * later change to fare shows in the text. The companion helper maps a whole list and returns an
 * empty list for null input.
 */
package com.obtatix.evlatec.busroutes

import com.obtatix.evlatec.busroutedetail.information.BusStopViewModel
import java.io.Serializable
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class BusRouteViewModel(model: BusRouteModel) : Serializable {

    var id: Int = 0
    var selected: Boolean = false
    var busType: Int = 0
    var name: String = ""
    var description: String = ""
    var frequency: String = "0"
    var duration: String = "0"
    var begin: String = ""
    var end: String = ""
    var startTime: String = "00:00"
    var endTime: String = "00:00"
    var busTypeName: String = ""
    var busIcon: String = ""
    var fare: Double = 0.0
    var fareFormat: String = "$0.00"
        get() {
            try {
                val symbols = DecimalFormatSymbols(Locale.ENGLISH)
                symbols.decimalSeparator = '.'
                symbols.groupingSeparator = ','

                // Commas group the thousands, and there are always two decimals: fare 1234.5 gives
                // "$1,234.50", and 3.456 rounds half-even to "$3.46".
                val decimalFormat = DecimalFormat("###,###,##0.##", symbols)
                decimalFormat.minimumFractionDigits = 2
                decimalFormat.isDecimalSeparatorAlwaysShown = true
                field = "$" + decimalFormat.format(fare)

            } catch (e: Exception) {
                field = "$0.00"
            }

            return field
        }
    var services: List<ServiceViewModel> = emptyList()
    var stops: List<BusStopViewModel> = emptyList()

    init {
        model.id?.let { id = it }
        model.name?.let { name = it }
        // Unlike the other fields, a missing frequency becomes "" instead of the "0" default.
        frequency = model.frequency ?: ""
        model.duration?.let { duration = it }
        // This uses the raw model values, so a route with only begin "Centro" gets "Centro - ".
        description = "${model.begin ?: ""} - ${model.end ?: ""}"
        model.begin?.let { begin = it }
        model.end?.let { end = it }
        model.startTime?.let { startTime = it }
        model.endTime?.let { endTime = it }
        model.busType?.let { busType = it }
        model.busIcon?.let { busIcon = it }
        model.busTypeName?.let { busTypeName = it }
        model.fare?.let { fare = it }
        services = ServiceViewModel.createListOfViewModel(model.services)
        stops = BusStopViewModel.createListOfViewModel(model.stops)
    }

    companion object {
        fun createListOfViewModel(listOfModels: List<BusRouteModel>?): List<BusRouteViewModel> {
            if (listOfModels != null) {
                val list: MutableList<BusRouteViewModel> = mutableListOf()
                for (model in listOfModels) {
                    val viewModel = BusRouteViewModel(model)
                    list.add(viewModel)
                }
                return list
            } else
                return emptyList()
        }
    }
}
