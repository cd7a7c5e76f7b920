/*
 * Drives MarkerListPresenter through a view that only records the list it is given, after seeding
 * the stored history with seven destinations. The list is checked for an empty query, for a query
 * matched by companies, places and the device geocoder, and for a query whose geocoder lookup
 * fails. Answers to a query arrive later, so search waits for the view to be called.
 */
package com.obtatix.evlatec.searchroute.markerlist

import com.obtatix.evlatec.address
import android.os.Looper
import com.google.gson.Gson
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.cities.CityModel
import com.obtatix.evlatec.cities.CityViewModel
import com.obtatix.evlatec.evlatec.EvlatecManager
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.host.HostGeocoder
import com.obtatix.evlatec.realm.HistoryRealm
import com.obtatix.evlatec.searchroute.HistoryModel
import com.obtatix.evlatec.searchroute.SearchRouteManager
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarkerListPresenterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val city = CityViewModel(Gson().fromJson(TestServer.server.data.city(1)!!.json, CityModel::class.java))
    /**
     * Holds the last list passed to the view. search resets it to null so an earlier list is never
     * taken for the new one.
     */
    private var shown: List<MarkerViewModel>? = null
    private val presenter = MarkerListPresenter(app, object : IMarkerListView {
        override fun loadFoundResults(markers: ArrayList<MarkerViewModel>) { shown = markers }
        override fun searchPlace(query: String) {}
    })

    /** History saved as destinations are: A, B, A again, C, D, E, F, one second apart. */
    @Before
    fun history() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // Removes all history first, so each test sees exactly the seven entries saved below,
        // whatever earlier tests stored.
        realm.where(HistoryRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        listOf("A", "B", "A", "C", "D", "E", "F").forEachIndexed { i, name ->
            SearchRouteManager(app).saveHistory(HistoryModel(1000L * (i + 1), name, "Calle $name", 20.66, -103.35))
        }
    }

    @Test
    fun lastFiveHistoryRecordsNewestFirstOnePerAddress() {
        // Worked case: newest first, the saves are F, E, D, C, A, B, A. Keeping one per address
        // drops the older A, and the first five are F, E, D, C, A, so B falls out.
        assertEquals(listOf("F", "E", "D", "C", "A"), MarkerListManager(app).lastFiveHistoryRecords().map { it.name })
    }

    @Test
    fun listIsHeaderRowsBottomThenChooseFromMapAndEmptyOnError() {
        // An empty query answers without waiting: the history framed by header and bottom rows,
        // then the choose-on-map entry.
        presenter.searchPlaces("", city)
        assertEquals(listOf("HEADER", "F", "E", "D", "C", "A", "BOTTOM", "Elegir en el mapa"), names(shown!!))

        // Both lists are fetched and waited on before searching, and the expected result below
        // holds one company and one place matching "ia".
        EvlatecManager(app).retrieveListOfCompanies(1).blockingFirst()
        EvlatecManager(app).retrieveListOfPlaces(1).blockingFirst()
        HostGeocoder.error = null
        HostGeocoder.addresses = listOf(address("Av. Mariano Otero 120", lat = 20.676, lng = -103.35))
        search("ia")
        // Companies, places, addresses, then history.
        assertEquals(listOf("HEADER", "Farmacia Independencia", "Escuela Secundaria 12", "Av. Mariano Otero 120\n",
            "F", "E", "D", "C", "A", "BOTTOM", "Elegir en el mapa"), names(shown!!))

        // While error is set, every geocoder lookup fails. The finally block resets it because
        // HostGeocoder keeps it in a companion object that later tests share.
        HostGeocoder.error = "Servicio no disponible"
        try {
            search("ia")
        } finally {
            HostGeocoder.error = null
        }
        // One failed lookup leaves the whole list empty, not just the addresses.
        assertEquals(emptyList<String>(), names(shown!!))
    }

    private fun search(query: String) {
        shown = null
        presenter.searchPlaces(query, city)
        val end = System.currentTimeMillis() + 10000
        // Idles the main looper so work posted there runs, polling every 50 ms for up to 10 s. On
        // timeout shown stays null and the !! above fails.
        while (shown == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun names(markers: List<MarkerViewModel>) = markers.map {
        if (it.markerType == MarkerType.HEADER || it.markerType == MarkerType.BOTTOM) it.markerType.name else it.name
    }
}
