package com.obtatix.evlatec

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/**
 * The host's geocoding service for tests that name it in @Config(shadows): every Geocoder the app
 * makes answers with [addresses] (Robolectric's ShadowGeocoder keeps its answers per instance and
 * leaves the bounded name search to a service that never answers).
 */
@Implements(Geocoder::class)
class FakeGeocoder {
    companion object {
        @Volatile var addresses: List<Address> = emptyList()
        /** "lat,lng" of each reverse lookup, "name llLat llLng urLat urLng" of each search. */
        val asked: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

        fun address(vararg lines: String, lat: Double, lng: Double) = Address(Locale.getDefault()).apply {
            lines.forEachIndexed { i, line -> setAddressLine(i, line) }
            latitude = lat
            longitude = lng
        }
    }

    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int, listener: Geocoder.GeocodeListener) {
        asked.add("$lat,$lng")
        listener.onGeocode(addresses.take(max))
    }

    @Implementation
    fun getFromLocationName(name: String, max: Int, llLat: Double, llLng: Double, urLat: Double, urLng: Double,
                            listener: Geocoder.GeocodeListener) {
        asked.add("$name $llLat $llLng $urLat $urLng")
        listener.onGeocode(addresses.take(max))
    }
}
