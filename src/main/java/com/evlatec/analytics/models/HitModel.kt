/*
 * Holds one analytics hit as mutable properties, defaulting to empty strings, zero or null. Each
 * constructor fills a different subset: the full one sets every field, while the two shorter ones
 * leave applicationId, deviceId, version and date at their defaults, so the caller must set those
 * before use. HitRequest copies these fields into its wire form, reads dateFormatted for the
 * timestamp, and requires category and action to be non-null.
 */
package com.evlatec.analytics.models

import android.location.Location

import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.TimeZone

class HitModel {
    var id: Long = 0
    var applicationId: String = ""
    var evlatecId: String = ""
    var category: Categories? = null
    var action: Actions? = null
    var value: String = ""
    var description: String = ""
    var location: Location? = null
    var deviceId: String = ""
    /**
     * Milliseconds since the epoch; dateFormatted passes it straight to DateFormat.format, which
     * reads a Number as milliseconds.
     */
    var date: Long = 0
    var version: String = ""
    var city: String = ""
    /**
     * Defaults to an empty string, not null.
     */
    var extras: Any? = ""

    val dateFormatted: String
        get() {
            return try {
                // The 'Z' is literal text; the formatter is set to UTC, so epoch 0 gives
                // "1970-01-01T00:00:00.000Z" whatever the device's time zone.
                val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                sdf.format(date)
            } catch (e: Exception) {
                // The fallback returns the raw milliseconds as digits, so 1000 becomes "1000".
                date.toString()
            }
        }

    constructor()

    constructor(applicationId: String, evlatecId: String, date: Long, category: Categories?, action: Actions?,
                value: String, description: String, location: Location?, deviceId: String, version: String,
                city: String, extras: Any?) {
        this.applicationId = applicationId
        this.evlatecId = evlatecId
        this.category = category
        this.action = action
        this.value = value
        this.description = description
        this.location = location
        this.deviceId = deviceId
        this.version = version
        this.city = city
        this.extras = extras
        this.date = date
    }

    constructor(evlatecId: String, category: Categories, action: Actions, value: String,
                description: String, location: Location, city: String, extras: Any?) {
        this.evlatecId = evlatecId
        this.category = category
        this.action = action
        this.value = value
        this.description = description
        this.location = location
        this.city = city
        this.extras = extras
    }

    /**
     * Unlike the constructor above, this one also leaves location null, so HitRequest sends no lo
     * pair.
     */
    constructor(evlatecId: String, category: Categories, action: Actions, value: String,
                description: String, city: String, extras: Any) {
        this.evlatecId = evlatecId
        this.category = category
        this.action = action
        this.value = value
        this.description = description
        this.city = city
        this.extras = extras
    }
}
