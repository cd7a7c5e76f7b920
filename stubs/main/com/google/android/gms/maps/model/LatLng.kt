// Stand-in for com.google.android.gms.maps.model.LatLng of the Google Maps SDK for Android (Play
// services maps), which cannot run here: an immutable point in degrees. Latitude is clamped to
// [-90, 90] and longitude wrapped to [-180, 180), as the map does. Parcelable, so an Intent can
// carry it.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

class LatLng(latitude: Double, longitude: Double) : Parcelable {

    val latitude: Double = latitude.coerceIn(-90.0, 90.0)

    val longitude: Double =
        if (longitude >= -180.0 && longitude < 180.0) longitude
        else ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?): Boolean =
        other is LatLng && latitude.compareTo(other.latitude) == 0 && longitude.compareTo(other.longitude) == 0

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "lat/lng: ($latitude,$longitude)"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LatLng> = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(source: Parcel): LatLng = LatLng(source.readDouble(), source.readDouble())
            override fun newArray(size: Int): Array<LatLng?> = arrayOfNulls(size)
        }
    }
}
