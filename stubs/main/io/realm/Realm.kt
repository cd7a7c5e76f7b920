// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// A handle on the in-memory store (RealmStore) of one RealmConfiguration; every handle on the same
// configuration in this process shares that store, from any thread.
package io.realm

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class Realm private constructor(private val store: RealmStore) {

    fun beginTransaction() {
        store.beginTransaction()
    }

    fun commitTransaction() {
        store.commitTransaction()
    }

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = store.copyOrUpdate(obj)

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { store.copyOrUpdate(it) }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(store, clazz)

    companion object {
        private val stores = ConcurrentHashMap<String, RealmStore>()
        private var defaultConfiguration: RealmConfiguration? = null

        /** The app's files directory, set by init; configurations are placed in it. */
        @Volatile
        internal var filesDirectory: File? = null
            private set

        /**
         * May be called again at any time. A context with another files directory (a new app
         * environment) also drops the default configuration set for the old one.
         */
        fun init(context: Context) {
            val directory = (context.applicationContext ?: context).filesDir
            synchronized(this) {
                if (directory != filesDirectory) {
                    filesDirectory = directory
                    defaultConfiguration = null
                }
            }
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            synchronized(this) { defaultConfiguration = configuration }
        }

        fun getDefaultInstance(): Realm {
            val configuration = synchronized(this) {
                if (filesDirectory == null) {
                    throw IllegalStateException("Call Realm.init(Context) before calling this method")
                }
                defaultConfiguration ?: RealmConfiguration.Builder().build().also { defaultConfiguration = it }
            }
            return getInstance(configuration)
        }

        fun getInstance(configuration: RealmConfiguration): Realm {
            val store = stores.computeIfAbsent(configuration.path) { RealmStore() }
            store.open(configuration)
            return Realm(store)
        }
    }
}
