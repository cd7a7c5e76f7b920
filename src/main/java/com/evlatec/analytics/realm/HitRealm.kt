/*
 * Stores one analytics hit as a Realm record by flattening a HitModel into plain columns. The
 * secondary constructor copies the model field by field. It writes the location as
 * "latitude,longitude" text and serializes extras to JSON with Gson. getLocation turns that text
 * back into an android Location.
 */
package com.evlatec.analytics.realm

import android.location.Location
import com.evlatec.analytics.models.HitModel
import com.google.gson.Gson
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class HitRealm() : RealmObject() {
    @PrimaryKey
    var id: Long = 0

    var applicationId: String = ""

    var evlatecId: String = ""

    var category: String = ""

    var action: String = ""

    var value: String = ""

    var description: String = ""

    var location: String? = null

    var deviceId: String = ""

    var version: String = ""

    var city: String = ""

    var extras: String? = null

    var date: Long = 0

    constructor(id: Long, model: HitModel) : this() {
        this.id = id
        applicationId = model.applicationId
        evlatecId = model.evlatecId
        // Throws NullPointerException if the model has no category or action.
        category = model.category!!.value
        action = model.action!!.value
        value = model.value
        description = model.description
        if (model.location != null) {
            // For example, latitude 40.5 and longitude -3.2 are stored as "40.5,-3.2"; a null
            // model location leaves this column null.
            location = model.location!!.latitude.toString() + "," + model.location!!.longitude.toString()
        }
        deviceId = model.deviceId
        version = model.version
        city = model.city
        if (model.extras != null) {
            extras = Gson().toJson(model.extras)
        }
        date = model.date
    }

    // Builds a Location from the stored "latitude,longitude" text
    fun getLocation(): Location? {
        try {
            var location: Location? = null
            // Null or empty text returns null without parsing.
            if (!this.location.isNullOrEmpty()) {
                val locationString = this.location!!.split(",")

                if (locationString.isNotEmpty()) {
                    location = Location("").apply {
                        latitude = locationString[0].toDouble()
                        longitude = locationString[1].toDouble()
                    }
                }
            }
            return location
        } catch (exception: Exception) {
            // Any parse error becomes this exception, such as a number that will not convert or
            // text without a comma, where index 1 is missing.
            throw IllegalStateException("Location can not be cast")
        }
    }
}
