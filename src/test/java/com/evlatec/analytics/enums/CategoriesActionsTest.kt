/*
 * Checks that each Categories and Actions constant maps back to itself from its stored value, and
 * that the stored strings are fixed and ordered. It also checks that lookups are case-sensitive
 * and give null for unknown or empty text.
 */
package com.evlatec.analytics.enums

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CategoriesActionsTest {

    @Test
    fun storedValuesMapBackAndUnknownOnesGiveNull() {
        Categories.values().forEach { assertEquals(it, Categories.getCategory(it.value)) }
        Actions.values().forEach { assertEquals(it, Actions.getAction(it.value)) }
        assertEquals(listOf("city", "marker", "route"), Categories.values().map { it.value })
        assertEquals(listOf("submit", "select", "swipe", "search", "view"), Actions.values().map { it.value })
        for (unknown in listOf("routes", "City", "")) assertNull(Categories.getCategory(unknown))
        for (unknown in listOf("tap", "View", "")) assertNull(Actions.getAction(unknown))
    }
}
