/*
 * Tests how HitManager stores hits in Realm. Hits are saved only after the library has been given
 * both an application id and a version. Ids grow from one after the largest stored id. No Realm
 * handle is left open afterwards. It also checks that UserLocation accepts a stop on updates it
 * never started.
 */
package com.evlatec.analytics.manager

import com.evlatec.analytics.EvlatecAnalytics
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.location.UserLocation
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HitManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun save(value: String) =
        HitManager.Builder(app).setCategory(Categories.MARKER).setAction(Actions.SELECT).setValue(value).saveHit()

    private fun stored() = HitManager(app).getHits().map { "${it.id}:${it.value}" }

    /** Realm handles open on the hits' store. */
    private fun openRealms(): Int {
        Realm.init(app)
        return Realm.getGlobalInstanceCount(RealmConfiguration.Builder().name("evlatec_analytics").build())
    }

    @Test
    fun hitsAreDroppedUntilTheLibraryIsConfigured() {
        // Clearing the library's preferences removes any configuration left by the application or
        // an earlier test.
        app.getSharedPreferences("com.evlatec.analytics", 0).edit().clear().commit()
        save("none")
        EvlatecAnalytics.Builder(app).setApplicationId("app").apply()
        save("no version")
        // Neither save was kept, so a version is needed as well as an application id.
        assertEquals(emptyList<String>(), stored())

        EvlatecAnalytics.Builder(app).setApplicationId("app").setVersion("2.0").apply()
        save("configured")
        // The store was empty, so the first kept hit gets id 1.
        assertEquals(listOf("1:configured"), stored())
    }

    @Test
    fun idsGrowFromOneAfterTheLargestStoredAndEveryRealmIsClosed() {
        val open = openRealms()
        save("a"); save("b")
        assertEquals(listOf("1:a", "2:b"), stored())
        // After id 1 is deleted, the largest stored id is 2, so the next hit gets 3 rather than
        // reusing 1.
        HitManager(app).deleteHit(1)
        save("c")
        assertEquals(listOf("2:b", "3:c"), stored())
        // Equal global instance counts before and after show that every Realm opened by save,
        // getHits and deleteHit was closed.
        assertEquals(open, openRealms())
    }

    @Test
    fun stoppingLocationUpdatesThatNeverStartedDoesNothing() {
        UserLocation(app, null).stopLocationUpdates()
    }
}
