/*
 * Holds one bus route as Gson parses it from the JSON keys, with every field nullable so that a
 * missing key becomes null. A secondary constructor copies a BusRouteRealm record field by field
 * and converts its services and stops through the list helpers on ServiceModel and BusStopModel. A
 * no-argument constructor fills every field with a zero, empty-string or empty-list value.
 */
package com.obtatix.evlatec.busroutes

import com.obtatix.evlatec.busroutedetail.information.BusStopModel
import com.obtatix.evlatec.realm.BusRouteRealm
import com.google.gson.annotations.SerializedName

data class BusRouteModel(
        @SerializedName("rutaID") val id: Int?,
        @SerializedName("nombreRuta") val name: String?,
        @SerializedName("frecuencia") val frequency: String?,
        @SerializedName("duracion") val duration: String?,
        @SerializedName("lugarInicio") val begin: String?,
        @SerializedName("lugarFin") val end: String?,
        @SerializedName("horaInicio") val startTime: String?,
        @SerializedName("horaFin") val endTime: String?,
        @SerializedName("tipoTransporteID") val busType: Int?,
        @SerializedName("tipoTransporteNombre") val busTypeName: String?,
        @SerializedName("tarifa") val fare: Double?,
        @SerializedName("icono") val busIcon: String?,
        @SerializedName("listServicios") val services: List<ServiceModel>?,
        @SerializedName("listParadas") val stops: List<BusStopModel>?
) {
    constructor(realm: BusRouteRealm) : this(
            realm.id,
            realm.name,
            realm.frequency,
            realm.duration,
            realm.begin,
            realm.end,
            realm.startTime,
            realm.endTime,
            realm.busType,
            realm.busTypeName,
            realm.fare,
            realm.busIcon,
            ServiceModel.createListOfModelFromRealm(realm.services),
            BusStopModel.createListOfModelFromRealm(realm.stops)
    )

    /**
     * Every value here is non-null, so BusRouteViewModel copies all of them over its own defaults.
     * For example, its startTime becomes "" rather than "00:00".
     */
    constructor() : this(0, "", "", "", "", "", "", "", 0, "", 0.0, "", ArrayList(), ArrayList())
}
