/*
 * Checks how the presenter turns a tapped point into a marker from whatever addresses HostGeocoder
 * returns. With no address it returns a placeholder marker of type EVLATEC at the tapped point.
 * With an address, the marker's text joins the address lines, each ending in a newline.
 */
package com.obtatix.evlatec.cities

import com.google.android.gms.maps.model.LatLng
import com.obtatix.evlatec.address
import com.obtatix.evlatec.host.HostGeocoder
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EvlatecPresenterTest {

    @Test
    fun getAddressByLocationWithNoAddressGivesNoAddressFound() {
        // The view's callbacks do nothing; only the returned marker is checked.
        val presenter = EvlatecPresenter(RuntimeEnvironment.getApplication(), object : IEvlatecView {
            override fun searchLocation(address: String) {}
            override fun loadMarkers(markers: ArrayList<MarkerViewModel>) {}
            override fun showCustomMarker(marker: MarkerViewModel) {}
        })
        val point = LatLng(20.66, -103.35)

        HostGeocoder.addresses = emptyList()
        val none = presenter.getAddressByLocation(point)
        assertEquals("No se encontró la dirección", none.address)
        assertEquals("Evlatec", none.name)
        assertEquals(MarkerType.EVLATEC, none.markerType)
        assertEquals(point, none.getPosition())

        HostGeocoder.addresses = listOf(address("Juárez 9", "Centro", lat = 20.0, lng = -103.0))
        // The lines "Juárez 9" and "Centro" give "Juárez 9\nCentro\n", with a trailing newline.
        assertEquals("Juárez 9\nCentro\n", presenter.getAddressByLocation(point).address)
    }
}
