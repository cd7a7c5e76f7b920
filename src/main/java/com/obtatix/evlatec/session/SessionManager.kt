/*
 * Stores and reads the signed-in user's id, name, email and token in a private preferences file.
 * createLoginSession writes them together and getUserDetails reads them back as a UserSession. The
 * file name is the same one UserPreferences opens, so both classes share one store.
 */
package com.obtatix.evlatec.session

import android.content.Context
import android.content.SharedPreferences

class SessionManager(val context: Context)
{
    private var sharedPreferences: SharedPreferences
    private var editor: SharedPreferences.Editor

    init {
        sharedPreferences = context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE)
        // One editor is created here and reused by every write, so edits queued by any method go
        // out with the next commit.
        editor = sharedPreferences.edit()
    }

    fun getUserDetails(): UserSession {
        // Missing keys fall back to 0 and empty strings, so a read with no session still returns a
        // UserSession instead of null.
        val userId = sharedPreferences.getInt(USER_ID,0)
        val name = sharedPreferences.getString(NAME, "")?:""
        val email = sharedPreferences.getString(EMAIL, "")?:""
        val token = sharedPreferences.getString(TOKEN_KEY, "")?:""
        return UserSession(userId,name,email,token)
    }

    fun isLoggedIn(): Boolean {
        return sharedPreferences.getBoolean(IS_LOGIN, false)
    }

    fun getToken(): String {
        return sharedPreferences.getString(TOKEN_KEY, "")?:""
    }

    fun getSessionTimeOut(): Long {
        // Returns 0 when no timeout has been stored.
        return sharedPreferences.getLong(TIME_OUT_KEY, 0)
    }

    fun createLoginSession(userId: Int, name: String, email: String, token: String) {
        editor.putBoolean(IS_LOGIN, true)
        editor.putInt(USER_ID, userId)
        editor.putString(NAME, name)
        editor.putString(EMAIL, email)
        editor.putString(TOKEN_KEY, token)
        // commit() writes synchronously, so the session is on disk before this returns, and
        // IS_LOGIN lands in the same batch as the user fields.
        editor.commit()
    }

    fun checkLogin() {
        isLoggedIn()
    }

    /**
     * clear() empties the whole shared file, so the evlatec id, tutorial flag and city data kept
     * by UserPreferences are also removed.
     */
    fun logoutUser() {
        editor.clear()
        editor.commit()
    }

    companion object
    {
        private val SESSION_KEY  = "com.obtatix.evlatec.session"
        private val IS_LOGIN     = "IsLoggedIn"
        private val USER_ID      = "userId"
        private val NAME         = "name"
        private val EMAIL        = "email"
        private val TOKEN_KEY    = "tokenSession"
        private val TIME_OUT_KEY = "timeOutSession"
    }
}
