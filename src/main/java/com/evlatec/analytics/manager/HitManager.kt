/*
 * Stores analytics hits in a local Realm database, reads them back ordered by date, deletes them
 * by id and posts batches to the server through AnalyticsAPI. Before saving, it checks that
 * applicationId, device and version are present in AnalyticsPreferences. It then assigns the next
 * id as the current maximum plus one and writes the record. Every database call builds a fresh
 * configuration and opens and closes its own Realm instance, so no Realm state is held between
 * calls. The nested Builder collects one hit's fields and saves it, optionally after fetching the
 * device's last known location.
 */
package com.evlatec.analytics.manager

import android.content.Context
import android.location.Location
import android.util.Log
import com.evlatec.analytics.AnalyticsAPI
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.location.UserLocation
import com.evlatec.analytics.models.HitModel
import com.evlatec.analytics.models.HitRequest
import com.evlatec.analytics.models.HitsRequest
import com.evlatec.analytics.preferences.AnalyticsPreferences
import com.evlatec.analytics.realm.HitRealm
import com.google.android.gms.tasks.OnSuccessListener
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmResults
import okhttp3.ResponseBody

class HitManager(val context: Context) : IHitManager {
    /**
     * This is the schema version for getConfiguration, which deletes the database whenever a
     * migration is needed, so a schema change discards any unsent hits.
     */
    private val DATA_BASE_VERSION = 2
    private val DATA_BASE_NAME = "evlatec_analytics"
    private val preferences = AnalyticsPreferences(context)
    private var analyticsAPI = AnalyticsAPI(context)

    override fun saveHit(
        evlatecId: String,
        category: Categories,
        action: Actions,
        value: String,
        description: String,
        location: Location?,
        city: String,
        extras: Any?
    ) {

        if (!validatePreferences()) {
            Log.i("ANALYTICS", "HIT NOT SAVED")
            return
        }
        // These !! are backed by validatePreferences having just rejected null or empty values.
        val applicationId = preferences.applicationId!!
        // The save time in epoch milliseconds, which getHits later sorts on.
        val date = System.currentTimeMillis()
        val device = preferences.device!!
        val version = preferences.version!!

        val hitModel = HitModel(applicationId, evlatecId, date, category, action, value, description, location, device, version, city, extras)

        val newId = getIncrementalId()

        val hitRealm = HitRealm(newId, hitModel)

        saveHitInRealm(hitRealm)

    }

    /**
     * Unlike the other overload, this one does not read applicationId, device or version from the
     * preferences; it only requires them to be present.
     */
    override fun saveHit(hit: HitModel) {
        if (!validatePreferences()) {
            Log.i("ANALYTICS", "HIT NOT SAVED")
            return
        }

        val newId = getIncrementalId()
        val hitRealm = HitRealm(newId, hit)
        saveHitInRealm(hitRealm)

    }

    /**
     * Executes the request synchronously on the calling thread; a non-successful response or any
     * thrown exception yields false.
     */
    override fun sendHit(hits: ArrayList<HitRequest>): Boolean {
        try {
            val response = analyticsAPI.api.submitHits(HitsRequest(hits)).execute()
            return response.isSuccessful
        } catch (e: Exception) {

        }
        return false
    }

    override fun getHits(): ArrayList<HitModel> {
        val config = getConfiguration()
        val realm = Realm.getInstance(config)
        // Sorting by date puts the oldest hits first, so HitsJob's batches go out in save order.
        var result: RealmResults<HitRealm?> = realm.where(HitRealm::class.java).findAll().sort("date")
        val hits = arrayListOf<HitModel>()
        result.forEach {
            // Each record is copied into a plain HitModel because Realm objects become unusable
            // once realm is closed below.
            val hitModel = HitModel(it!!.applicationId, it.evlatecId, it.date,
                Categories.getCategory(it.category), Actions.getAction(it.action),
                it.value, it.description, it.getLocation(), it.deviceId, it.version,
                it.city, it.extras)
            // The id is carried over so that deleteHit can remove the record once it is sent.
            hitModel.id = it.id

            hits.add(hitModel)
        }
        realm.close()
        return hits
    }

    /**
     * Guards both saveHit overloads; a false result drops the hit without storing it.
     */
    private fun validatePreferences(): Boolean {
        // Each missing field is logged before returning.
        var isValid = true
        if (preferences.applicationId.isNullOrEmpty()) {
            Log.i("ANALYTICS", "Application Id is null, call the EvlatecAnalytics Builder First to set the application Id")
            isValid = false
        }
        if (preferences.device.isNullOrEmpty()) {
            Log.i("ANALYTICS", "Device is null, call the EvlatecAnalytics Builder First to set the device")
            isValid = false
        }
        if (preferences.version.isNullOrEmpty()) {
            Log.i("ANALYTICS", "Version is null, call the EvlatecAnalytics Builder First to set the version")
            isValid = false
        }
        return isValid
    }

    override fun deleteHit(id: Long) {
        val config = getConfiguration()
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction {
                // An unknown id finds nothing and the transaction commits with no change, so
                // deleting the same id twice has no further effect.
                val hit: HitRealm? = realm.where(HitRealm::class.java).equalTo("id", id).findFirst()
                hit?.deleteFromRealm()
            }
        }
    }

    private fun saveHitInRealm(hitRealm: HitRealm) {
        val config = getConfiguration()
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction {
                // copyToRealmOrUpdate overwrites any record with the same id instead of failing.
                realm.copyToRealmOrUpdate(hitRealm)
            }
        }
    }

    private fun getIncrementalId(): Long {
        val config = getConfiguration()
        // max returns null on an empty table, so the first hit gets id 1; with ids 1 to 7 stored,
        // the next one is 8.
        val maxId = Realm.getInstance(config).use { realm -> realm.where(HitRealm::class.java).max("id") }
        return (maxId?.toLong() ?: 0L).plus(1)
    }

    private fun getConfiguration(): RealmConfiguration {
        // Realm.init must run before a configuration is built; calling it here on every access
        // spares callers a separate setup step.
        Realm.init(context)
        return RealmConfiguration.Builder()
            .schemaVersion(DATA_BASE_VERSION.toLong())
            .name(DATA_BASE_NAME).deleteRealmIfMigrationNeeded()
            .modules(AnalyticsModule())
            .build()
    }

    /**
     * category and action are lateinit with no default, so both setters must be called before
     * saveHit or it throws; the other fields default to empty strings or null.
     */
    class Builder(val context: Context) {

        private lateinit var category: Categories
        private lateinit var action: Actions
        /**
         * Created with no listener; used only for its permission-checked location client.
         */
        private val userLocation = UserLocation(context, null)
        private val hitManager = HitManager(context)

        private var evlatecId: String = ""
        private var value = ""
        private var description = ""
        private var location: Location? = null
        private var city = ""
        private var extras: Any? = null

        fun setEvlatecId(evlatecId: String): Builder {
            this.evlatecId = evlatecId
            return this
        }

        fun setCategory(category: Categories): Builder {
            this.category = category
            return this
        }

        fun setAction(action: Actions): Builder {
            this.action = action
            return this
        }

        fun setValue(value: String): Builder {
            this.value = value
            return this
        }

        fun setDescription(description: String): Builder {
            this.description = description
            return this
        }

        fun setLocation(location: Location): Builder {
            this.location = location
            return this
        }

        fun setCity(city: String): Builder {
            this.city = city
            return this
        }

        fun setExtras(extras: Any?): Builder {
            this.extras = extras
            return this
        }

        fun saveHit() {
            hitManager.saveHit(evlatecId, category, action, value, description, location, city, extras)
        }

        /**
         * When a client is available, the save happens later in the success callback; otherwise it
         * happens at once without a location.
         */
        fun saveHitAfterGetLocation() {
            val locationClient = userLocation.getLocationClient()
            if (locationClient != null) {
                locationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location?> {
                    override fun onSuccess(location: Location?) {
                        // The last known location may be null, and assigning it replaces any value
                        // given to setLocation.
                        this@Builder.location = location
                        saveHit()
                    }
                })
            } else {
                // No permission or location disabled: save without location
                saveHit()
            }
        }
    }


}
