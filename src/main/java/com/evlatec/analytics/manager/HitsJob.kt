/*
 * Background JobScheduler service that uploads stored hits and removes the ones the server
 * accepted. onStartJob returns true after handing the work to a new thread. That thread reads all
 * hits, sends them in chunks of batchSize, and deletes each chunk only when its request succeeds,
 * so failed chunks stay for a later run. onStopJob sets the volatile jobCancelled flag, which is
 * checked before each chunk, and asks for a reschedule while work is still in progress.
 */
package com.evlatec.analytics.manager

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import com.evlatec.analytics.models.HitRequest

const val batchSize = 20

/**
 * HitsJob: service that sends the stored hits in batches and deletes the ones sent
 */
class HitsJob : JobService() {
    private val TAG = HitsJob::class.java.simpleName
    var isWorking = false
    @Volatile var jobCancelled = false

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "Job started!")
        isWorking = true
        startWorkOnNewThread(params!!)
        return isWorking
    }

    private fun startWorkOnNewThread(jobParameters: JobParameters) {
        Thread { sendHits(jobParameters) }.start()
    }

    private fun sendHits(jobParameters: JobParameters) {
        val hitManager = HitManager(this)
        val hits = hitManager.getHits()
        isWorking = true

        // With 45 stored hits this yields chunks of 20, 20 and 5, sent as three requests.
        val batch = hits.chunked(batchSize)
        batch.forEach {
            // A stopped job sends no more batches; onStopJob has already finished it.
            if (jobCancelled) return
            val hitsRequest = arrayListOf<HitRequest>()
            it.forEach {
                hitsRequest.add(HitRequest(it))
            }
            val status = hitManager.sendHit(hitsRequest)
            Log.d(TAG, "Status : $status")
            if (status) {
                it.forEach {
                    hitManager.deleteHit(it.id)
                }
            }
        }
        Log.d(TAG, "Job finished!")
        isWorking = false
        jobFinished(jobParameters, false)
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(TAG, "Job cancelled before being completed.")
        jobCancelled = true
        val needsReschedule = isWorking
        jobFinished(params!!, needsReschedule)
        return needsReschedule
    }
}
