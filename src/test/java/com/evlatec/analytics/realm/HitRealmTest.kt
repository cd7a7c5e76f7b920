/*
 * Checks HitRealm.getLocation, which parses the stored latitude,longitude text back into a
 * Location.
 */
package com.evlatec.analytics.realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HitRealmTest {

    private fun stored(text: String?) = HitRealm().apply { location = text }

    @Test
    fun storedLocationParsesBackAndAnUnreadableOneThrows() {
        val location = stored("19.43,-99.13").getLocation()!!
        assertEquals(19.43, location.latitude, 0.0)
        assertEquals(-99.13, location.longitude, 0.0)
        // Null and empty text both give no location rather than an error.
        assertNull(stored(null).getLocation())
        assertNull(stored("").getLocation())
        // A lone number, non-numeric parts and a semicolon separator each throw
        // IllegalStateException.
        for (text in listOf("19.43", "north,west", "19.43;-99.13")) {
            assertThrows(IllegalStateException::class.java) { stored(text).getLocation() }
        }
    }
}
