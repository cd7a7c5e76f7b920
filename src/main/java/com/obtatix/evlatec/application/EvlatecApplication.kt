package com.obtatix.evlatec.application

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration

private const val DATA_BASE_NAME = "evlatec.realm"

/**
 * Prepares the app's default Realm and configures the analytics library before any screen opens.
 */
open class EvlatecApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .name(DATA_BASE_NAME)
                .deleteRealmIfMigrationNeeded()
                .build()
        )

        // The device id comes from the Builder's default.
        com.evlatec.analytics.EvlatecAnalytics.Builder(this)
            .setApplicationId(packageName)
            .setVersion(packageManager.getPackageInfo(packageName, 0).versionName)
            .apply()
    }
}
