package com.obtatix.evlatec

import android.location.Address
import java.util.Locale

/** An address the device's geocoder knows, with its lines and position. */
fun address(vararg lines: String, lat: Double, lng: Double) = Address(Locale.getDefault()).apply {
    lines.forEachIndexed { i, line -> setAddressLine(i, line) }
    latitude = lat
    longitude = lng
}
