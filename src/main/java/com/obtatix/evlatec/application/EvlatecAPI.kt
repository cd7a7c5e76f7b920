/*
 * Exposes the transit REST endpoints as Retrofit calls that return RxJava Observables. Each
 * instance builds its own client through createRetrofit, so every request passes ApiInterceptor's
 * network check, the optional token header and the error mapping. Callers create an EvlatecAPI and
 * call methods on its api property. A request is sent only when the returned Observable is
 * subscribed. Each GET sends its Int as a query parameter, and each POST sends its object as a
 * Gson-written JSON body.
 */
package com.obtatix.evlatec.application

import android.content.Context
import com.obtatix.evlatec.busroutedetail.map.CoordinateResponse
import com.obtatix.evlatec.busroutes.BusRouteListResponse
import com.obtatix.evlatec.busroutes.BusRouteResponse
import com.obtatix.evlatec.cities.CityResponse
import com.obtatix.evlatec.evlatec.CompaniesListResponse
import com.obtatix.evlatec.evlatec.PlaceListResponse
import com.obtatix.evlatec.main.VersionRequest
import com.obtatix.evlatec.main.VersionResponse
import com.obtatix.evlatec.markerdetail.PromotionListResponse
import com.obtatix.evlatec.options.OptionRequest
import com.obtatix.evlatec.options.OptionsResponse
import com.obtatix.evlatec.options.SendReportResponse
import com.obtatix.evlatec.searchroute.SearchRouteModel
import com.obtatix.evlatec.searchroute.SearchRouteResponse
import com.obtatix.evlatec.searchroute.markermap.BusRequest
import com.obtatix.evlatec.searchroute.markermap.BusResponse
import com.obtatix.evlatec.searchroute.markermap.RouteCoordinatesModel
import com.obtatix.evlatec.searchroute.markermap.RouteCoordinatesResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Client of the transit API. The base URL is the system property "evlatec.api.url".
 */
class EvlatecAPI(context: Context, withToken: Boolean) {
    val api: API = createRetrofit(
        context,
        System.getProperty("evlatec.api.url", "https://evlatecapi.example/api/"),
        withToken
    ).create(API::class.java)

    /**
     * GET  cities                        -> CityResponse
     * GET  routes?cityId={cityId}        -> BusRouteListResponse
     * GET  route?routeId={routeId}       -> BusRouteResponse
     * GET  coordinates?routeId={routeId} -> CoordinateResponse
     * GET  companies?cityId={cityId}     -> CompaniesListResponse
     * GET  places?cityId={cityId}        -> PlaceListResponse
     * GET  promotions?companyId={id}     -> PromotionListResponse
     * GET  options?id={id}               -> OptionsResponse
     * POST reports            body OptionRequest         -> SendReportResponse
     * POST search             body SearchRouteModel      -> SearchRouteResponse
     * POST routecoordinates   body RouteCoordinatesModel -> RouteCoordinatesResponse
     * POST buses              body BusRequest            -> BusResponse
     * POST version            body VersionRequest        -> VersionResponse
     */
    interface API {
        // Takes no parameters, yet the interceptor still adds the Authorization header when the
        // instance was made with withToken.
        @GET("cities")
        fun getCities(): Observable<CityResponse>

        // The Int is written as text into the query, so cityId 3 gives routes?cityId=3; the same
        // holds for the other GET methods.
        @GET("routes")
        fun getBusRoutes(@Query("cityId") cityId: Int): Observable<BusRouteListResponse>

        @GET("route")
        fun getBusRouteDetail(@Query("routeId") routeId: Int): Observable<BusRouteResponse>

        @GET("coordinates")
        fun getCoordinates(@Query("routeId") routeId: Int): Observable<CoordinateResponse>

        @GET("companies")
        fun getCompanies(@Query("cityId") cityId: Int): Observable<CompaniesListResponse>

        @GET("places")
        fun getPlaces(@Query("cityId") cityId: Int): Observable<PlaceListResponse>

        @GET("promotions")
        fun getPromotions(@Query("companyId") companyId: Int): Observable<PromotionListResponse>

        @GET("options")
        fun getOptions(@Query("id") id: Int): Observable<OptionsResponse>

        // The body's JSON keys are the field names Gson derives from OptionRequest, and Retrofit
        // sends the body with the converter's JSON content type.
        @POST("reports")
        fun sendReport(@Body request: OptionRequest): Observable<SendReportResponse>

        @POST("search")
        fun searchRoutes(@Body request: SearchRouteModel): Observable<SearchRouteResponse>

        @POST("routecoordinates")
        fun getRouteCoordinates(@Body request: RouteCoordinatesModel): Observable<RouteCoordinatesResponse>

        // Same path and body type as EvlatecOldAPI's getListOfBuses, but it goes to this API's
        // base URL and carries the token when withToken is set.
        @POST("buses")
        fun getListOfBuses(@Body request: BusRequest): Observable<BusResponse>

        // MainManager builds its EvlatecAPI with withToken false, so its version checks go out
        // without the Authorization header.
        @POST("version")
        fun checkVersion(@Body request: VersionRequest): Observable<VersionResponse>
    }
}
