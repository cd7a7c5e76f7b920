/*
 * Stores the application id, device and version strings in a private SharedPreferences file. Each
 * getter returns an empty string for an unset key, and each setter writes through one shared
 * editor.
 */
package com.evlatec.analytics.preferences

import android.content.Context
import android.content.SharedPreferences

private const val PREF_NAME = "com.evlatec.analytics"

private const val APPLICATION_ID = "application_id"

private const val DEVICE = "device"

private const val VERSION = "version"

class AnalyticsPreferences(private val context: Context) {
    private var sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Created once and reused by every setter; apply() makes the new value readable at once and
     * writes it to disk in the background.
     */
    private var editor: SharedPreferences.Editor = sharedPreferences.edit()

    var applicationId: String?
        get() = sharedPreferences.getString(APPLICATION_ID, "")
        set(applicationId) {
            editor.putString(APPLICATION_ID, applicationId)
            editor.apply()
        }

    var device: String?
        get() = sharedPreferences.getString(DEVICE, "")
        set(device) {
            editor.putString(DEVICE, device)
            editor.apply()
        }

    var version: String?
        get() = sharedPreferences.getString(VERSION, "")
        set(version) {
            editor.putString(VERSION, version)
            editor.apply()
        }
}
