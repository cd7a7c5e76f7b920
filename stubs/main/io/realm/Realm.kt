// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// A handle on the in-memory store (RealmStore) of one RealmConfiguration; every handle on the same
// configuration in this process shares that store, from any thread. The store counts the handles
// that are open on it; a closed handle can no longer be used.
package io.realm

import android.content.Context
import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class Realm private constructor(private val store: RealmStore) : Closeable {

    @Volatile
    private var closed = false

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun beginTransaction() {
        open().beginTransaction()
    }

    fun commitTransaction() {
        open().commitTransaction()
    }

    /** Undoes every change made since beginTransaction. */
    fun cancelTransaction() {
        open().cancelTransaction()
    }

    /** Runs [transaction] in a write transaction, committed when it returns, cancelled when it throws. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            cancelTransaction()
            throw e
        }
    }

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = open().copyOrUpdate(obj)

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { open().copyOrUpdate(it) }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(open(), clazz)

    override fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        store.release()
    }

    private fun open(): RealmStore {
        check(!closed) { "This Realm instance has already been closed, making it unusable." }
        return store
    }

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

        fun getDefaultConfiguration(): RealmConfiguration? = synchronized(this) { defaultConfiguration }

        /** The number of handles open on the store of [configuration], on all threads. */
        fun getGlobalInstanceCount(configuration: RealmConfiguration): Int = stores[configuration.path]?.openCount ?: 0

        fun getInstance(configuration: RealmConfiguration): Realm {
            val store = stores.computeIfAbsent(configuration.path) { RealmStore() }
            store.open(configuration)
            return Realm(store)
        }
    }
}
