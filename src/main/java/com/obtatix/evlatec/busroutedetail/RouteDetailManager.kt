/*
 * Fetches a route's detail from the server and replaces the locally stored Realm copy, and reads
 * stored routes back from Realm by id. The server path stores its result as a side effect, so a
 * later getBusRouteDetail call returns what the last fetch saved.
 */
package com.obtatix.evlatec.busroutedetail

import android.content.Context
import com.obtatix.evlatec.application.EvlatecAPI
import com.obtatix.evlatec.busroutes.BusRouteModel
import com.obtatix.evlatec.busroutes.BusRouteResponse
import com.obtatix.evlatec.cities.BusRoutesManager
import com.obtatix.evlatec.realm.BusRouteRealm
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.Realm

class RouteDetailManager(val context: Context) {

    private var evlatecAPI: EvlatecAPI = EvlatecAPI(context, false)

    fun getBusRouteDetailFromServer(routeId: Int): Observable<BusRouteModel> {
        // The mapping runs once for each emitted response and passes response.data through
        // unchanged after storing it.
        return evlatecAPI.api.getBusRouteDetail(routeId).map(object : Function<BusRouteResponse, BusRouteModel> {
            override fun apply(response: BusRouteResponse): BusRouteModel {
                val manager = BusRoutesManager(context)
                // The old row is deleted before saving, so the stored route reflects only the
                // latest response.
                deleteBusRoute(routeId)
                manager.saveBusRoutes(response.data)
                return response.data
            }
        })
    }

    /**
     * Deletes at most the first route whose id matches; when none matches, the transaction commits
     * with no change.
     */
    fun deleteBusRoute(routeId: Int) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.where(BusRouteRealm::class.java).equalTo("id", routeId).findFirst()?.deleteFromRealm()
        realm.commitTransaction()
        realm.close()
    }

    /**
     * The model is copied from the Realm object before close, since Realm objects cannot be read
     * after their instance closes; an unknown id yields a default BusRouteModel.
     */
    fun getBusRouteDetail(routeId: Int): BusRouteModel {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(BusRouteRealm::class.java).equalTo("id", routeId).findFirst()
        val model = if (result != null) BusRouteModel(result) else BusRouteModel()
        realm.close()
        return model
    }
}
