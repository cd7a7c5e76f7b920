// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// A to-many field of a model class: a plain mutable list. When its owner is stored, the store
// puts the model objects it holds into their own tables and keeps a list of the stored objects.
package io.realm

class RealmList<E> : ArrayList<E>() {

    /** Deletes every stored element from its store and empties the list. */
    fun deleteAllFromRealm(): Boolean {
        val deleted = isNotEmpty()
        for (element in ArrayList(this)) {
            val obj = element as? RealmObject ?: continue
            obj.realmStore?.delete(obj)
        }
        clear()
        return deleted
    }
}
