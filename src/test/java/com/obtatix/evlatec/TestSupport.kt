package com.obtatix.evlatec

import android.os.Looper
import com.google.gson.Gson
import com.obtatix.evlatec.cities.CityModel
import com.obtatix.evlatec.cities.CityViewModel
import com.obtatix.evlatec.server.LocalServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.obtatix.evlatec.session.UserPreferences
import io.realm.Realm

/** One local server for the whole run: the analytics client reads its base URL once. */
object TestServer {
    val server: LocalServer by lazy { LocalServer().apply { start() } }
}

/** Idles the main looper until the condition holds, failing once [millis] have passed. */
fun until(millis: Long = 10000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        assertTrue("waited for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The Realm handles still open on the app's default store, on any thread. */
fun openRealms() = Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration()!!)

/** Saves the server's city [id] as the city list does. */
fun saveCity(id: Int = 1) {
    val city = Gson().fromJson(TestServer.server.data.city(id)!!.json, CityModel::class.java)
    UserPreferences(RuntimeEnvironment.getApplication()).saveCityPreferences(CityViewModel(city))
}
