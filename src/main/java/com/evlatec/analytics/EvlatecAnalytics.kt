/*
 * Entry point of the analytics library. createAnalyticsInstance schedules a one-off HitsJob and,
 * if the device is on Wi-Fi, starts uploading stored hits on a new thread. The upload reads every
 * hit from HitManager and splits the hits into batches. It sends each batch as HitRequest objects
 * and deletes a batch's hits only after sendHit returns true, so failed batches stay stored.
 * Builder separately saves the application id, device id and version into AnalyticsPreferences.
 */
package com.evlatec.analytics

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat
import com.evlatec.analytics.manager.HitManager
import com.evlatec.analytics.manager.HitsJob
import com.evlatec.analytics.manager.batchSize
import com.evlatec.analytics.models.HitRequest
import com.evlatec.analytics.preferences.AnalyticsPreferences

class EvlatecAnalytics {

    private val TAG = EvlatecAnalytics::class.java.simpleName
    /**
     * Minimum delay before the job may run: 10,000 ms, or 10 seconds.
     */
    private val LATENCY = 10000L

    private fun createJobScheduler(context: Context) {
        val componentName = ComponentName(context, HitsJob::class.java)
        // The job runs only while the device is charging and on an unmetered network, and only
        // after LATENCY has passed. It is not set as periodic.
        val jobInfo = JobInfo.Builder(JOB_ID, componentName)
            .setRequiresCharging(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .setMinimumLatency(LATENCY)
            .build()

        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // JobScheduler replaces any pending job that has the same JOB_ID, so repeated calls keep a
        // single job.
        val resultCode = jobScheduler.schedule(jobInfo)
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d(TAG, "Job scheduled!")
        } else {
            Log.d(TAG, "Job not scheduled")
        }
    }

    /**
     * This returns at once. No result is reported back to the caller.
     */
    fun sendPendingHitsIfHasWifi(context: Context) {
        if (isNetworkConnected(context)) {
            // Sends stored hits in batches of 20, deleting each batch once it was accepted
            Thread {
                val hitManager = HitManager(context)
                val hits = hitManager.getHits()
                // With 45 stored hits and a batch size of 20, this yields batches of 20, 20 and 5.
                val hitsChunk = hits.chunked(batchSize)
                hitsChunk.forEach {
                    val array = arrayListOf<HitRequest>()
                    it.forEach { item ->
                        array.add(HitRequest(item))
                    }
                    val result = hitManager.sendHit(array)
                    Log.d(TAG, "Status : $result")
                    // Batches are sent one after another. A failed batch keeps its hits and does
                    // not stop the later batches.
                    if (result) {
                        it.forEach { item ->
                            hitManager.deleteHit(item.id)
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * True only when the active network has a Wi-Fi transport. No network, or no capabilities,
     * gives false.
     */
    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        if (network != null) {
            val capability = connectivityManager.getNetworkCapabilities(network)
            capability?.let {
                return capability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
        }
        return false
    }

    class Builder(val context: Context) {
        private var applicationId = ""
        private var version = ""
        private var deviceId = ""

        /**
         * deviceId starts with the id read from the device, and setDevice can override it.
         * applicationId and version stay empty unless they are set.
         */
        init {
            deviceId = getDeviceId(context)
        }

        fun setApplicationId(applicationId: String): Builder {
            if (applicationId.isEmpty()) throw Exception("Application Id can not be empty")
            this.applicationId = applicationId
            return this
        }

        fun setDevice(deviceId: String): Builder {
            if (deviceId.isEmpty()) throw Exception("version can not be empty")
            this.deviceId = deviceId
            return this
        }

        fun setVersion(version: String): Builder {
            if (version.isEmpty()) throw Exception("version can not be empty")
            this.version = version
            return this
        }

        /**
         * All three values are written, including any that were never set and so are still empty.
         */
        fun apply() {
            AnalyticsPreferences(context).apply {
                applicationId = this@Builder.applicationId
                device = this@Builder.deviceId
                version = this@Builder.version
            }
        }
    }

    companion object {
        private const val JOB_ID = 1
        private const val PERIODIC = 240 * 60 * 1000L
        /**
         * Each call creates a new instance, schedules the job first and then tries the Wi-Fi
         * upload.
         */
        fun createAnalyticsInstance(context: Context) {
            val analytics = EvlatecAnalytics()
            analytics.createJobScheduler(context)
            analytics.sendPendingHitsIfHasWifi(context)
        }

        /**
         * Uses the telephony device id when READ_PHONE_STATE is granted and the id is non-empty.
         * Otherwise it falls back to ANDROID_ID from secure settings.
         */
        fun getDeviceId(context: Context): String {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            var phoneDeviceId = ""
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                phoneDeviceId = telephonyManager?.deviceId ?: ""
            }
            if (phoneDeviceId.isEmpty()) phoneDeviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            return phoneDeviceId
        }
    }
}
