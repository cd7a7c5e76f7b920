// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// The result of a query: a read-only list of the stored objects that matched, taken when the query
// ran.
package io.realm

class RealmResults<out E> internal constructor(
    private val store: RealmStore,
    private val clazz: Class<*>,
    private var items: List<E>
) : AbstractList<E>() {

    override val size: Int
        get() = items.size

    override fun get(index: Int): E = items[index]

    fun sort(fieldName: String): RealmResults<E> =
        RealmResults(store, clazz, RealmStore.sorted(clazz, items, fieldName, Sort.ASCENDING))

    /** Deletes every object of these results from the store; the results are then empty. */
    fun deleteAllFromRealm(): Boolean {
        val deleted = items.isNotEmpty()
        for (item in items) {
            store.delete(item as RealmObject)
        }
        items = emptyList()
        return deleted
    }
}
