/*
 * Contract for storing, listing, deleting and uploading analytics hits, implemented by HitManager.
 */
package com.evlatec.analytics.manager

import android.location.Location
import com.evlatec.analytics.enums.Actions
import com.evlatec.analytics.enums.Categories
import com.evlatec.analytics.models.HitModel
import com.evlatec.analytics.models.HitRequest

interface IHitManager {
    fun saveHit(
        evlatecId: String,
        category: Categories,
        action: Actions,
        value: String,
        description: String,
        location: Location?,
        city: String,
        extras: Any?
    )
    fun saveHit(hit: HitModel)
    fun getHits(): ArrayList<HitModel>
    fun deleteHit(id:Long)
    /**
     * Returns true only when the server accepted the batch; the caller then deletes those hits by
     * id.
     */
    fun sendHit(hits: ArrayList<HitRequest>) : Boolean
}
