// Host's part, not the app's: under Robolectric there is no phone, so this stands in for the device
// the app starts on. It gives the device its ANDROID_ID, which every Android phone has and
// Robolectric leaves unset, then starts the app's own Application as the manifest names it.
package com.obtatix.evlatec.host

import android.provider.Settings
import com.obtatix.evlatec.application.EvlatecApplication

class DeviceApplication : EvlatecApplication() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device-1")
        super.onCreate()
    }
}
