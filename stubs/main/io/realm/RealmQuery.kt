// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// A query over one model class of the in-memory store: conditions on fields read by name, an
// optional sort, run by findAll / findFirst / max.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(
    private val store: RealmStore,
    private val clazz: Class<E>
) {
    private val conditions = ArrayList<(Any?) -> Boolean>()
    private var sortField: String? = null
    private var sortOrder = Sort.ASCENDING

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = addEqualTo(fieldName, value)

    fun equalTo(fieldName: String, value: Long?): RealmQuery<E> = addEqualTo(fieldName, value)

    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> = addEqualTo(fieldName, value)

    fun contains(fieldName: String, value: String, casing: Case): RealmQuery<E> {
        val field = RealmStore.field(clazz, fieldName)
        conditions.add { obj ->
            val text = field.get(obj) as? String
            text != null && text.contains(value, ignoreCase = casing == Case.INSENSITIVE)
        }
        return this
    }

    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmQuery<E> {
        RealmStore.field(clazz, fieldName)
        sortField = fieldName
        this.sortOrder = sortOrder
        return this
    }

    fun findAll(): RealmResults<E> = RealmResults(store, clazz, run())

    fun findFirst(): E? = run().firstOrNull()

    /** The largest value of a numeric field among the matches (Long or Double), or null if none. */
    fun max(fieldName: String): Number? {
        val field = RealmStore.field(clazz, fieldName)
        val values = run().mapNotNull { field.get(it) as Number? }
        if (values.isEmpty()) return null
        return if (values.all { RealmStore.isIntegral(it) }) values.maxOf { it.toLong() }
        else values.maxOf { it.toDouble() }
    }

    private fun addEqualTo(fieldName: String, value: Any?): RealmQuery<E> {
        val field = RealmStore.field(clazz, fieldName)
        conditions.add { obj -> RealmStore.valuesEqual(field.get(obj), value) }
        return this
    }

    private fun run(): List<E> {
        val matches = store.snapshot(clazz).filter { obj -> conditions.all { it(obj) } }
        val field = sortField ?: return matches
        return RealmStore.sorted(clazz, matches, field, sortOrder)
    }
}
