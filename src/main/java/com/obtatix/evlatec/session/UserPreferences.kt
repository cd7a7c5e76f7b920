/*
 * Keeps app-level settings in the same preferences file that SessionManager uses: the evlatec id,
 * the tutorial flag, a rate-dialog counter and the chosen city stored as Gson JSON. Every write
 * goes through one shared editor with apply(), which stores the change on disk asynchronously,
 * while reads see the new value at once.
 */
package com.obtatix.evlatec.session

import android.content.Context
import android.content.SharedPreferences

import com.obtatix.evlatec.cities.CityViewModel
import com.google.gson.Gson

/**
 * Holds an Int counter, not a flag: 0 turns the rate dialog off, and any other value counts calls.
 */
const val SHOW_DIALOG = "show_rate_dialog"
private const val PREF_NAME                    = "com.obtatix.evlatec.session"
private const val SHOW_TUTORIAL                = "show_tutorial"
private const val EVLATEC_ID                  = "evlatec_id"
private const val CITY_DATA                    = "city_cata"
private const val CITY_ID                      = "city_id"

class UserPreferences(private val context: Context) {
    private var sharedPreferences: SharedPreferences
    private var editor: SharedPreferences.Editor

    init {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
    }

    fun getEvlatecId(): String
    {
        return sharedPreferences.getString(EVLATEC_ID, "")?:""
    }

    fun setEvlatecId(value: String)
    {
        editor.putString(EVLATEC_ID, value)
        editor.apply()
    }

    fun getCityID(): Int
    {
        return sharedPreferences.getInt(CITY_ID, 0)
    }

    fun getTutorial(): Boolean
    {
        // Defaults to true, so the tutorial shows until setTutorial(false) has been stored.
        return sharedPreferences.getBoolean(SHOW_TUTORIAL, true)
    }

    fun setTutorial(value: Boolean){

        editor.putBoolean(SHOW_TUTORIAL, value)
        editor.apply()

    }

    /**
     * Each call with a nonzero count adds one and returns whether the value read exceeds 5.
     * Starting from the default 1, the fifth call reads 5 and returns false, and the sixth reads 6
     * and returns true. A count of 0 returns false and is left unchanged.
     */
    fun getRateApp(): Boolean {
        var clickCount = sharedPreferences.getInt(SHOW_DIALOG, 1)
        if(clickCount != 0){
            editor.putInt(SHOW_DIALOG,clickCount + 1)
            editor.apply()
            return clickCount > 5
        }
        return false
    }

    /**
     * true sets the counter to 0, which keeps getRateApp returning false. false adds one without
     * that check, so a 0 becomes 1 and counting resumes.
     */
    fun setRateApp(value: Boolean){
        var clickCount = sharedPreferences.getInt(SHOW_DIALOG, 1)
        if(value){
            clickCount = 0
        }else{
            clickCount = clickCount + 1
        }

        editor.putInt(SHOW_DIALOG, clickCount)
        editor.apply()
    }

    fun getCityPreferences(): CityViewModel?
    {
        val value = sharedPreferences.getString(CITY_DATA,"")
        // An absent or empty entry yields null; otherwise the stored JSON is decoded back into a
        // CityViewModel.
        return if (value != null && value.length > 0) Gson().fromJson(value, CityViewModel::class.java) else null

    }

    fun saveCityPreferences(cityViewModel: CityViewModel)
    {
        // The id is stored on its own so getCityID can read it without parsing JSON; both keys are
        // queued in one apply.
        editor.putInt(CITY_ID,cityViewModel.id)
        editor.putString(CITY_DATA, Gson().toJson(cityViewModel))
        editor.apply()
    }

}
