/*
 * Checks how HitRequest turns a HitModel into the JSON and the query string sent to the server.
 * Fields go under short names, and the location is written as latitude,longitude. The date is
 * written as UTC ISO-8601 with milliseconds, whatever the default time zone.
 */
package com.evlatec.analytics.models

import android.location.Location
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.google.gson.Gson
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HitRequestTest {

    private fun request(location: Location?) = HitRequest(HitModel("app", "eid-1", 1_700_000_000_123L, Categories.ROUTES,
        Actions.SWIPE, "7", "Ruta 7", location, "device-1", "1.0", "9", null))

    @Test
    fun fieldsGoUnderTheirShortNamesWithTheLocationAsLatitudeCommaLongitude() {
        val zone = TimeZone.getDefault()
        // The default zone is global to the JVM, so it is forced here and restored in the finally
        // block.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val json = Gson().toJsonTree(request(Location("").apply { latitude = 19.43; longitude = -99.13 })).asJsonObject
            // 1_700_000_000_123 ms after the epoch is 2023-11-14T22:13:20.123Z in UTC.
            // Categories.ROUTES is written as route, and ext is an empty string.
            assertEquals(mapOf("ca" to "route", "ac" to "swipe", "va" to "7", "de" to "Ruta 7", "lo" to "19.43,-99.13",
                "eid" to "eid-1", "dei" to "device-1", "dt" to "2023-11-14T22:13:20.123Z", "v" to "1.0", "aid" to "app",
                "ct" to "9", "ext" to ""), json.entrySet().associate { it.key to it.value.asString })

            val noLocation = request(null)
            // Without a location, lo is an empty string in the JSON, while parameters leaves out
            // both lo and ext.
            assertEquals("", Gson().toJsonTree(noLocation).asJsonObject["lo"].asString)
            assertEquals("ca=route&ac=swipe&va=7&de=Ruta 7&eid=eid-1&dei=device-1&dt=2023-11-14T22:13:20.123Z&v=1.0&aid=app&ct=9",
                noLocation.parameters)

            // Another zone gives the same UTC time.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"))
            // Mexico City is behind UTC, so a format that used local time would show a different
            // hour here.
            assertEquals("2023-11-14T22:13:20.123Z", Gson().toJsonTree(request(null)).asJsonObject["dt"].asString)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
