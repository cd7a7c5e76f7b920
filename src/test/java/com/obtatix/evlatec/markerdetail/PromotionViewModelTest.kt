/*
 * Checks how the view model turns promotion date strings into epoch milliseconds in the default
 * time zone. Fractional seconds and a trailing Z are expected to be ignored, and a single
 * unparseable date makes the whole list creation throw ParseException.
 */
package com.obtatix.evlatec.markerdetail

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.text.ParseException
import java.util.Calendar

class PromotionViewModelTest {
    private fun promotion(begin: String, end: String) = PromotionModel(1, "2x1", "", "/img/p.png", begin, end, "example.org")

    /**
     * Builds expected times from year, month, day, hour, minute and second. clear() zeroes the
     * milliseconds, and the month is shifted because Calendar months start at zero, so (2025, 6,
     * ...) sets June.
     */
    private fun localTime(vararg f: Int) = Calendar.getInstance().apply { clear(); set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]) }.timeInMillis

    @Test
    fun promotionDatesParseAsTheViewModelSaysAndABadDateFailsTheList() {
        val list = PromotionViewModel.createListOfPromotion(listOf(
            promotion("2025-01-01T00:00:00", "2030-12-31T23:59:59"),
            promotion("2025-06-01T12:00:00.250", "2031-03-01T08:30:00Z")))

        assertEquals(listOf(localTime(2025, 1, 1, 0, 0, 0), localTime(2025, 6, 1, 12, 0, 0)), list.map { it.begin })
        assertEquals(listOf(localTime(2030, 12, 31, 23, 59, 59), localTime(2031, 3, 1, 8, 30, 0)), list.map { it.end })
        assertThrows(ParseException::class.java) {
            PromotionViewModel.createListOfPromotion(listOf(promotion("2025-01-01T00:00:00", "2030-12-31T23:59:59"),
                promotion("2025-01-01", "2030-12-31T23:59:59")))
        }
    }
}
