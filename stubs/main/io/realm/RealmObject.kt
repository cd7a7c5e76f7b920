// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// Base class of the model classes. An object returned by the in-memory store (RealmStore) knows
// its store, so it can delete itself.
package io.realm

abstract class RealmObject {

    /** The store holding this object, or null while it is unmanaged or after it was deleted. */
    @Transient
    internal var realmStore: RealmStore? = null

    fun deleteFromRealm() {
        val store = realmStore ?: throw IllegalStateException("This object is not stored in a Realm")
        store.delete(this)
    }
}
