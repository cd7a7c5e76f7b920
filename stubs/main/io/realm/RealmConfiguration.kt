// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// Names an in-memory store: the files directory given to Realm.init plus the Realm's name, as a
// Realm file would be placed, so each new app data directory starts with empty stores.
package io.realm

import io.realm.annotations.RealmModule
import java.io.File

class RealmConfiguration private constructor(
    internal val path: String,
    internal val schemaVersion: Long,
    internal val deleteRealmIfMigrationNeeded: Boolean
) {

    class Builder {
        private val directory: File = Realm.filesDirectory
            ?: throw IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration")
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var deleteRealmIfMigrationNeeded = false

        fun name(name: String): Builder {
            require(name.isNotEmpty()) { "A non-empty filename must be provided" }
            this.name = name
            return this
        }

        fun schemaVersion(schemaVersion: Long): Builder {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher" }
            this.schemaVersion = schemaVersion
            return this
        }

        fun deleteRealmIfMigrationNeeded(): Builder {
            deleteRealmIfMigrationNeeded = true
            return this
        }

        /** Every module must be annotated with @RealmModule; the store accepts every model class. */
        fun modules(baseModule: Any, vararg additionalModules: Any): Builder {
            for (module in listOf(baseModule) + additionalModules) {
                require(module.javaClass.isAnnotationPresent(RealmModule::class.java)) {
                    "${module.javaClass.name} is not a RealmModule"
                }
            }
            return this
        }

        fun build(): RealmConfiguration =
            RealmConfiguration(File(directory, name).path, schemaVersion, deleteRealmIfMigrationNeeded)
    }
}
