/*
 * Runs HitsJob directly against the shared test server. Stored hits are sent oldest first in
 * batches of 20, and a refused batch stays stored for the next run. The hits use the evlatec id
 * job so that they can be picked out of the server's record.
 */
package com.evlatec.analytics.manager

import android.app.job.JobParameters
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.models.HitModel
import com.obtatix.evlatec.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HitsJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer.server

    private fun save(n: Int, date: Long) = HitManager(app).saveHit(HitModel("com.obtatix.evlatec", "job", date,
        Categories.ROUTES, Actions.VIEW, "hit-$n", "", null, "robolectric-device-1", "1.0", "1", null))

    /** Runs the job as Android would and returns the analytics requests it made. */
    private fun runJob(): Int {
        val posts = server.received.count { it == "POST /analytics/analytics" }
        val job = Robolectric.buildService(HitsJob::class.java).create().get()
        // Parameters that are mostly null are enough here; the job signals its end through
        // jobFinished, which the shadow records.
        job.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        val end = System.currentTimeMillis() + 20000
        // Waits up to 20 s for the background send to call jobFinished.
        while (!shadowOf(job).isJobFinished && System.currentTimeMillis() < end) Thread.sleep(20)
        return server.received.count { it == "POST /analytics/analytics" } - posts
    }

    @Test
    fun sendsOldestFirstInBatchesOf20AndKeepsRefusedBatchesForTheNextRun() {
        // 40 hits saved newest first: ids run against the dates.
        for (n in 40 downTo 1) save(n, 1_000_000L + n)
        // With refuseHits on, the server rejects the posts: 40 hits give two requests of 20, and
        // none of the hits is deleted.
        server.refuseHits = true
        val refusedRequests = try { runJob() } finally { server.refuseHits = false }
        assertEquals(2, refusedRequests)
        assertEquals(40, HitManager(app).getHits().size)

        // Hit 0 has the oldest date but the largest id, so only ordering by date puts it first.
        save(0, 1_000_000L)
        val sentBefore = server.hits.size
        // 41 hits need three requests: 20, 20 and 1.
        assertEquals(3, runJob())

        // The values arrive as hit-0 through hit-40, which is date order and the reverse of the
        // order the hits were saved in.
        assertEquals((0..40).map { "hit-$it" }, server.hits.drop(sentBefore).filter { it["eid"].asString == "job" }.map { it["va"].asString })
        assertEquals(0, HitManager(app).getHits().size)
    }
}
