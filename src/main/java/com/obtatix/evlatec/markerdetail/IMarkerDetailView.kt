/*
 * Callbacks through which the presenter hands the marker detail view a loaded marker or its
 * promotion list.
 */
package com.obtatix.evlatec.markerdetail

import com.obtatix.evlatec.evlatec.MarkerViewModel

import java.util.ArrayList

interface IMarkerDetailView {
    fun loadPromotions(promotions: ArrayList<PromotionViewModel>)
    fun loadMarkerView(marker: MarkerViewModel)
}
