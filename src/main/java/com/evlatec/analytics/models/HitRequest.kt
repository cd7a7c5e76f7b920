/*
 * Turns a hit into the form that is sent, where every field except extras is a string and each
 * field has a short Gson key. The internal constructor flattens a HitModel: it turns the enums
 * into their value strings, the location into text and the date into a UTC timestamp. The public
 * constructor takes the strings directly. parameters joins the same keys into an
 * ampersand-separated string, and HitsRequest collects instances into a list for Gson.
 */
package com.evlatec.analytics.models

import com.google.gson.annotations.SerializedName

class HitRequest {

    @SerializedName("ca")
    private var category = ""

    @SerializedName("ac")
    private var action = ""

    @SerializedName("va")
    private var value = ""

    @SerializedName("de")
    private var description = ""

    @SerializedName("lo")
    private var location = ""

    @SerializedName("eid")
    private var evlatecId = ""

    @SerializedName("dei")
    private var deviceId = ""

    @SerializedName("dt")
    private var dateTime = ""

    @SerializedName("v")
    private var version = ""

    @SerializedName("aid")
    private var applicationId = ""

    @SerializedName("ct")
    private var cityId = ""

    @SerializedName("ext")
    private var extras: Any? = null

    val parameters: String
        get() {
            val parameters = StringBuilder("")
            parameters.append("ca=$category" + "&")
            parameters.append("ac=$action" + "&")
            parameters.append("va=$value" + "&")
            parameters.append("de=$description" + "&")
            // location is only sent when known
            if (location.isNotEmpty())
                parameters.append("lo=$location" + "&")
            parameters.append("eid=$evlatecId" + "&")
            parameters.append("dei=$deviceId" + "&")
            parameters.append("dt=$dateTime" + "&")
            parameters.append("v=$version" + "&")
            parameters.append("aid=$applicationId" + "&")
            // The last pair has no trailing &, so the result never ends in a separator; extras is
            // not part of this string.
            parameters.append("ct=$cityId")
            return parameters.toString()

        }

    constructor()

    internal constructor(hitModel: HitModel) {
        // The !! operator throws if the model's category or action is null, so both must be set
        // before conversion.
        category = hitModel.category!!.value
        action = hitModel.action!!.value
        value = hitModel.value
        description = hitModel.description
        // Joins the two coordinates with a comma, so latitude 1.5 and longitude -2.0 give
        // "1.5,-2.0"; a null location gives an empty string.
        location = if (hitModel.location != null) hitModel.location!!.latitude.toString() +
                "," + hitModel.location!!.longitude.toString() else ""
        evlatecId = hitModel.evlatecId
        deviceId = hitModel.deviceId
        dateTime = hitModel.dateFormatted
        version = hitModel.version
        applicationId = hitModel.applicationId
        cityId = hitModel.city
        // A null extras becomes an empty string, so this field is never null after this
        // constructor runs.
        extras = if(hitModel.extras != null) hitModel.extras else ""
    }

    constructor(category: String, action: String, value: String, description: String, location: String,
                evlatecId: String, deviceId: String, dateTime: String, version: String,
                applicationId: String, cityId: String, extras:String) {
        this.category = category
        this.action = action
        this.value = value
        this.description = description
        this.location = location
        this.evlatecId = evlatecId
        this.deviceId = deviceId
        this.dateTime = dateTime
        this.version = version
        this.applicationId = applicationId
        this.cityId = cityId
        this.extras = extras
    }
}
