/*
 * Requests the marker detail view makes of its presenter: company data, place data and a company's
 * promotions.
 */
package com.obtatix.evlatec.markerdetail

interface IMarkerDetailPresenter {
    fun retreiveMarketData(marketId: Int)
    fun retreivePlaceData(placeId: Int)
    fun retreiveListOfPromotions(marketId: Int)
}
