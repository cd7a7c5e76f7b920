// Host's part, not the app's: stands in for the geocoding service behind Android's Geocoder, which
// a phone has and Robolectric lacks (its ShadowGeocoder keeps addresses per Geocoder object, which a
// run cannot reach inside the app, and a lookup within bounds waits 15 s and fails). Registered in
// robolectric.properties. A run puts the addresses the device's geocoder knows in `addresses`;
// every Geocoder answers from them: a reverse lookup gives the nearest first, a name lookup those
// whose lines hold the name (ignoring case) and lie within the bounds when bounds are given. While
// `error` is set, every lookup fails with it (as when the service cannot be reached). `asked` keeps
// each lookup ("lat,lng", or "name and bounds"); a name lookup answers once `gate` is open.
package com.obtatix.evlatec.host

import android.location.Address
import android.location.Geocoder
import java.util.Collections
import java.util.concurrent.CountDownLatch
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class HostGeocoder {

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        asked.add("$latitude,$longitude")
        error?.let { return listener.onError(it) }
        listener.onGeocode(addresses.sortedBy { (it.latitude - latitude) * (it.latitude - latitude) +
                (it.longitude - longitude) * (it.longitude - longitude) }.take(maxResults))
    }

    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int, lowerLeftLatitude: Double, lowerLeftLongitude: Double,
                                      upperRightLatitude: Double, upperRightLongitude: Double, listener: Geocoder.GeocodeListener) {
        asked.add("$locationName $lowerLeftLatitude $lowerLeftLongitude $upperRightLatitude $upperRightLongitude")
        gate.await()
        error?.let { return listener.onError(it) }
        val bounded = lowerLeftLatitude != 0.0 || lowerLeftLongitude != 0.0 || upperRightLatitude != 0.0 || upperRightLongitude != 0.0
        listener.onGeocode(addresses.filter { address ->
            (0..address.maxAddressLineIndex).any { address.getAddressLine(it).contains(locationName, true) } &&
                    (!bounded || address.latitude in lowerLeftLatitude..upperRightLatitude &&
                            address.longitude in lowerLeftLongitude..upperRightLongitude)
        }.take(maxResults))
    }

    companion object {
        /** The addresses the device's geocoder knows (kept across tests: a run sets them). */
        @Volatile
        @JvmStatic
        var addresses: List<Address> = emptyList()

        @JvmStatic
        val asked: MutableList<String> = Collections.synchronizedList(ArrayList())

        @Volatile
        @JvmStatic
        var gate = CountDownLatch(0)

        @Volatile
        @JvmStatic
        var error: String? = null
    }
}
