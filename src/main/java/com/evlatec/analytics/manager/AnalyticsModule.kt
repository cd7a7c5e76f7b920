/*
 * Realm library module spanning all model classes, registered by HitManager's configuration.
 */
package com.evlatec.analytics.manager

import io.realm.annotations.RealmModule

@RealmModule(library = true, allClasses = true)
class AnalyticsModule {
}
