/*
 * Tests the main map screen: markers from Realm and from the server, taps, long presses, voice
 * searches, the user's location and the location permission flow. It also tests the place icon
 * renderer and markers built from addresses. HostGeocoder.addresses sets what the geocoder answers
 * and HostGeocoder.asked records what it was asked. at picks markers by exact position.
 * iconDrawing reads a marker bitmap's shadow description to tell which drawable the icon came
 * from.
 */
package com.obtatix.evlatec.evlatec

import com.obtatix.evlatec.saveCity
import com.obtatix.evlatec.until
import com.obtatix.evlatec.openRealms
import android.Manifest
import android.app.Activity
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterManager
import com.obtatix.evlatec.address
import com.obtatix.evlatec.host.HostGeocoder
import com.obtatix.evlatec.R
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.realm.PlaceRealm
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EvlatecFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Positions are compared exactly, so a marker must sit at the very coordinates given.
     */
    private fun GoogleMap.at(lat: Double, lng: Double) = markers.filter { it.position == LatLng(lat, lng) }
    private fun Marker.iconDrawing() = shadowOf(icon!!.bitmap).description

    @Test
    fun cityMapShowsTheStoredThenTheServersMarkersAndAnswersTapsLongPressSearchAndLocation() {
        val server = TestServer.server
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        saveCity()
        // Stores one place in the default Realm and closes the handle, so the later count of open
        // handles is not raised by the test itself.
        Realm.getDefaultInstance().apply {
            beginTransaction()
            copyToRealmOrUpdate(PlaceRealm(PlaceModel(29, "Mirador", "Calle Guardada 1", 20.668, -103.351, 2)))
            commitTransaction()
            close()
        }
        // With the server failing, only the stored place can appear.
        server.failing = true
        val screen = Robolectric.buildActivity(MainActivity::class.java, MainActivity.newIntent(app)).setup()
        val main = screen.get()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.main_container) as EvlatecFragment
        val map = (fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap
        val name = { main.findViewById<TextView>(R.id.marker_name_text_view).text.toString() }

        // The stored place shows while the server fails, on the saved city.
        until(what = "stored marker") { map.markers.isNotEmpty() }
        assertEquals(listOf("Calle Guardada 1"), map.markers.map { it.title })
        assertEquals(LatLng(20.67, -103.35), map.cameraPosition.target)
        assertEquals(15f, map.cameraPosition.zoom)

        // Back on the screen, the city's companies and places from the server replace it.
        server.failing = false
        // Pausing and resuming with the server working again loads the city's markers, and the
        // stored place's position is no longer among them.
        screen.pause().resume()
        until(what = "server markers") { map.markers.size == 12 }
        assertTrue(map.at(20.668, -103.351).isEmpty())
        assertTrue(map.at(20.6596, -103.3405).single().iconDrawing().contains("drawable/place_food"))

        // Tapping a company marker fills the detail panel with that company's name.
        map.markerClickListener!!.onMarkerClick(map.at(20.6581, -103.349).single())
        until(what = "company detail") { name() == "Café La Alameda" }
        // Zero open handles across all threads means the screen has closed every Realm it opened
        // so far.
        assertEquals("Realm handles left open", 0, openRealms())

        // A long press gives that point's address as a marker with its detail.
        HostGeocoder.addresses = listOf(address("Calle 1", "Centro", lat = 20.6611, lng = -103.3522))
        // The new marker stays at the pressed point, not at the geocoder's position, and takes the
        // joined address lines as its title. The geocoder is asked with "lat,lng".
        map.mapLongClickListener!!.onMapLongClick(LatLng(20.66, -103.35))
        until(what = "long press address") { name() == "Calle 1\nCentro\n" }
        assertEquals("Calle 1\nCentro\n", main.findViewById<TextView>(R.id.marker_address_text_view).text.toString())
        assertEquals("Calle 1\nCentro\n", map.at(20.66, -103.35).single().title)
        assertTrue(HostGeocoder.asked.contains("20.66,-103.35"))

        // A spoken address is searched inside the city's bounds; its first match replaces that marker.
        HostGeocoder.addresses = listOf(address("Hidalgo 45", lat = 20.6555, lng = -103.3523),
            address("Hidalgo 45 Norte", lat = 20.69, lng = -103.33))
        // The geocoder query holds the spoken text and the city's bounds. Only the first match is
        // drawn, the long-press marker is removed and the camera moves to the match.
        main.voiceResult("Hidalgo 45")
        until(what = "searched address") { name() == "Hidalgo 45\n" }
        assertTrue(HostGeocoder.asked.contains("Hidalgo 45 20.64 -103.385 20.7 -103.325"))
        assertEquals(1, map.at(20.6555, -103.3523).size)
        assertTrue(map.at(20.66, -103.35).isEmpty())
        assertEquals(LatLng(20.6555, -103.3523), map.cameraPosition.target)

        HostGeocoder.addresses = emptyList()
        // With no match the screen shows a toast.
        main.voiceResult("Calle que no existe")
        until(what = "not found") { ShadowToast.getTextOfLatestToast() == "No se encontró la dirección" }

        // The location button moves to the user once there is a position.
        val position = Location(LocationManager.GPS_PROVIDER).apply { latitude = 20.6612; longitude = -103.3515; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(position)
        until(what = "user location") { fragment.userLocation != null }
        // The button centres the camera on the user at zoom 18.
        main.findViewById<View>(R.id.user_location_button).performClick()
        assertEquals(LatLng(20.6612, -103.3515), map.cameraPosition.target)
        assertEquals(18f, map.cameraPosition.zoom)

        // Leaving the screen drops a lookup and a search still under way.
        HostGeocoder.addresses = listOf(address("Juárez 9", lat = 20.65, lng = -103.36))
        val toasts = ShadowToast.shownToastCount()
        map.mapLongClickListener!!.onMapLongClick(LatLng(20.662, -103.348))
        main.voiceResult("Juárez 9")
        // Pausing right after the long press and the search drops both. After waiting and idling,
        // neither marker is added, no toast appears, and no dialog with a bus image is left
        // showing.
        screen.pause()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(map.at(20.662, -103.348).isEmpty() && map.at(20.65, -103.36).isEmpty())
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.image_view_bus) != null && it.isShowing })
    }

    @Test
    fun aPermanentDenialSendsToSettingsUntilTheUserGrantsTheLocationThere() {
        saveCity()
        val screen = Robolectric.buildActivity(MainActivity::class.java, MainActivity.newIntent(app)).setup()
        val main = screen.get()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.main_container) as EvlatecFragment
        // The first setup asks for fine location only.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        // Clears the started activities so the settings intent is the next one read.
        shadowOf(main).clearNextStartedActivities()

        // Denied with "don't ask again": the next resume shows the settings dialog instead of the prompt.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After the denial, resuming shows a dialog whose positive button opens the app's details
        // settings.
        screen.pause().resume()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)

        // Granted there: back on the map no dialog shows and the location comes in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        screen.pause().resume()
        // Once the permission is granted, resuming shows no dialog and a simulated fix reaches
        // userLocation.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        val position = Location(LocationManager.GPS_PROVIDER).apply { latitude = 20.6612; longitude = -103.3515; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(position)
        until(what = "user location") { fragment.userLocation == LatLng(20.6612, -103.3515) }
    }

    @Test
    fun placeIconFollowsItsTypeWithTheParkAsDefault() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The renderer draws on the map of a fragment that was never added to a screen.
        val map = SupportMapFragment().googleMap
        val clusters = ClusterManager<MarkerViewModel>(activity, map)
        clusters.renderer = CustomClusterRenderer(activity, map, clusters)
        // Types 1 to 8 each get their own icon, with 8 getting the park icon. Types 0 and 9 also
        // get the park icon.
        val types = listOf(1, 2, 3, 4, 5, 6, 7, 8, 0, 9)
        types.forEach { clusters.addItem(MarkerViewModel(PlaceViewModel(PlaceModel(it, "p$it", "", 20.0 + it, -103.0, it)))) }
        // The items lie 1 degree of latitude apart, and the check expects each one drawn as its
        // own marker, in the order it was added.
        clusters.cluster()

        val icons = map.markers.map { m -> Regex("drawable/place_(\\w+)").find(m.iconDrawing())?.groupValues?.get(1) }
        assertEquals(listOf("food", "tourism", "education", "health", "sport", "art", "government", "park", "park", "park"), icons)
    }

    @Test
    fun addressLinesAreJoinedWithNewlines() {
        // An address with no lines gives a marker with an empty name.
        val noLines = Address(Locale.getDefault()).apply { latitude = 1.0; longitude = 2.0 }
        val markers = MarkerViewModel.createMarkersFromAddress(
            listOf(address("Av. Juárez 120", "Centro", "Villa Alameda", lat = 20.6581, lng = -103.349), noLines))

        // Each of the three lines is followed by a newline, the last one too, and the marker's
        // address equals its name.
        assertEquals("Av. Juárez 120\nCentro\nVilla Alameda\n", markers[0].name)
        assertEquals(markers[0].name, markers[0].address)
        assertEquals(LatLng(20.6581, -103.349), markers[0].getPosition())
        assertEquals(MarkerType.ADDRESS, markers[0].markerType)
        assertEquals("", markers[1].name)
    }
}
