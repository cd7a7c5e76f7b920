/*
 * Checks the marker detail panel end to end on the main screen's map, then the presenter on its
 * own. The first test waits for the server's twelve markers and taps a company and a place by
 * exact position through the map's click listener. It then reads the detail views, the promotion
 * pager, the started intents and the analytics hits stored by HitManager. The second test writes a
 * company straight into Realm and gives the presenter a view that records each call as a string,
 * so the list shows which view calls each id produced.
 */
package com.obtatix.evlatec.markerdetail

import com.obtatix.evlatec.saveCity
import com.obtatix.evlatec.until
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.evlatec.analytics.manager.HitManager
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.obtatix.evlatec.R
import com.obtatix.evlatec.TestServer
import com.obtatix.evlatec.evlatec.CompanyModel
import com.obtatix.evlatec.evlatec.EvlatecFragment
import com.obtatix.evlatec.evlatec.MarkerType
import com.obtatix.evlatec.evlatec.MarkerViewModel
import com.obtatix.evlatec.host.launch
import com.obtatix.evlatec.main.MainActivity
import com.obtatix.evlatec.realm.CompanyRealm
import com.obtatix.evlatec.searchroute.HOW_TO_GET_TO
import com.obtatix.evlatec.searchroute.SearchRouteActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.ArrayList

@RunWith(RobolectricTestRunner::class)
class MarkerDetailFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * First stored hit whose value equals the marker id, or null while that hit is not yet
     * written, which is why callers wait on it.
     */
    private fun hit(value: String) = HitManager(app).getHits().firstOrNull { it.value == value }

    @Test
    fun markerDetailShowsCompanyPromotionsAndPlaceIconRecordsHitsAndLeadsToTheRouteSearch() {
        // Only evaluated; its value is discarded.
        TestServer.server
        saveCity()
        // A stand-alone activity that accepts http and https ACTION_VIEW intents with the default
        // category, so the promotion link has an activity to resolve to.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https") })
        val main = launch(MainActivity.newIntent(app))
        val fragment = (main as MainActivity).supportFragmentManager.findFragmentById(R.id.main_container) as EvlatecFragment
        val map = (fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap
        until(what = "server markers") { map.markers.size == 12 }
        // single throws when no marker, or more than one, sits exactly at the given position, so
        // coordinates must match the server data to the last digit.
        val tap = { lat: Double, lng: Double -> map.markerClickListener!!.onMarkerClick(map.markers.single { it.position == LatLng(lat, lng) }) }
        val text = { id: Int -> main.findViewById<TextView>(id).text.toString() }

        // A company with a running promotion: its pager shows the whole days left.
        tap(20.6701, -103.3712)
        until(what = "promotion page") { main.findViewById<TextView>(R.id.time_to_end_text_view) != null }
        assertEquals("Tacos Don Chava", text(R.id.marker_name_text_view))
        assertEquals("Periférico Poniente 1020", text(R.id.marker_address_text_view))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.promotions_layout).visibility)
        assertEquals(1, main.findViewById<ViewPager>(R.id.promotions_view_pager).adapter!!.count)
        // Whole days left, truncated by integer division by the milliseconds in a day: an end 10.9
        // days away reads 10. No zone is given in the pattern, so the end date is parsed in the
        // default time zone.
        val days = (SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2032-12-31T23:59:59").time - System.currentTimeMillis()) / 86400000
        assertEquals("Quedan $days días", text(R.id.time_to_end_text_view))

        // Its link has no scheme: the tap opens it with http://.
        main.findViewById<View>(R.id.promotion_image_view).performClick()
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("http://promociones.example/don-chava/pastor", link.dataString)
        until(what = "company hit") { hit("14") != null }
        // The hit is rendered as category, action and JSON extras joined by spaces; for this
        // company the extras report a promotion.
        assertEquals("MARKER VIEW {\"type\":\"COMPANY\",\"hasPromotion\":true}", hit("14")!!.let { "${it.category} ${it.action} ${it.extras}" })

        // A place shows its type's icon and no promotions.
        tap(20.6596, -103.3405)
        assertEquals("Mercado Oriente", text(R.id.marker_name_text_view))
        assertEquals(View.GONE, main.findViewById<View>(R.id.promotions_layout).visibility)
        // createdFromResId names the resource the drawable was loaded from, here the food icon for
        // this place's type.
        assertEquals(R.drawable.place_food, shadowOf(main.findViewById<ImageView>(R.id.place_image_view).drawable).createdFromResId)
        until(what = "place hit") { hit("21") != null }
        assertEquals("MARKER VIEW {\"type\":\"PLACE\",\"hasPromotion\":false}", hit("21")!!.let { "${it.category} ${it.action} ${it.extras}" })

        // "How to get there" opens the route search with the place as destination.
        main.findViewById<View>(R.id.how_to_get_button).performClick()
        val search = shadowOf(main).nextStartedActivity
        assertEquals(SearchRouteActivity::class.java.name, search.component!!.className)
        // The destination travels as a serializable MarkerViewModel under the HOW_TO_GET_TO extra.
        val destination = search.getSerializableExtra(HOW_TO_GET_TO) as MarkerViewModel
        assertEquals("Mercado Oriente", destination.name)
        assertEquals(MarkerType.PLACE, destination.markerType)
        assertEquals(LatLng(20.6596, -103.3405), destination.getPosition())
    }

    @Test
    fun presenterMakesNoViewCallForAnUnknownId() {
        // Writes one company, id 5, directly into the default Realm so the presenter can find it
        // without the server.
        Realm.getDefaultInstance().apply {
            beginTransaction()
            copyToRealmOrUpdate(CompanyRealm(CompanyModel(5, "Tienda", "Calle 5", "", 20.0, -103.0, false)))
            commitTransaction()
        }
        val shown = ArrayList<String>()
        // Each view call appends a string, so the list records both the order and the number of
        // calls.
        val presenter = MarkerDetailPresenter(app, object : IMarkerDetailView {
            override fun loadPromotions(promotions: ArrayList<PromotionViewModel>) { shown.add("promotions") }
            override fun loadMarkerView(marker: MarkerViewModel) { shown.add("${marker.markerType} ${marker.name}") }
        })

        // Id 99 is unknown and id 5 is not a place, so neither call reaches the view; company 5
        // then yields exactly one marker call and no promotions call.
        presenter.retreiveMarketData(99)
        presenter.retreivePlaceData(5)
        assertEquals(emptyList<String>(), shown)
        presenter.retreiveMarketData(5)
        assertEquals(listOf("COMPANY Tienda"), shown)
    }
}
