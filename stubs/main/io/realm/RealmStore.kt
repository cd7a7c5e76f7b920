// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// The in-memory object store behind one RealmConfiguration: a table of stored objects per model
// class. Fields are read and written by name through Java reflection on the model classes'
// backing fields. Writes need an open write transaction, which one thread at a time may hold.
// Deleting an object removes it from its table only: links to it from other stored objects are
// left as they are. Each change in a transaction is logged so that cancelling it can undo it.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

internal class RealmStore {

    private val writeLock = ReentrantLock()
    private val tables = HashMap<Class<*>, ArrayList<RealmObject>>()
    private var schemaVersion: Long? = null
    private val undoLog = ArrayList<() -> Unit>()

    /** The number of Realm handles open on this store. */
    @Volatile
    var openCount = 0
        private set

    /** Checks the schema version of [configuration], emptying the store when it may. */
    fun open(configuration: RealmConfiguration) {
        synchronized(tables) {
            val version = schemaVersion
            if (version != null && version != configuration.schemaVersion) {
                if (!configuration.deleteRealmIfMigrationNeeded) {
                    throw IllegalStateException("Migration is required: the Realm '${configuration.path}' has " +
                        "schema version $version, the configuration ${configuration.schemaVersion}")
                }
                tables.values.forEach { table -> table.forEach { it.realmStore = null } }
                tables.clear()
            }
            schemaVersion = configuration.schemaVersion
            openCount++
        }
    }

    fun release() {
        synchronized(tables) { openCount-- }
    }

    fun beginTransaction() {
        check(!writeLock.isHeldByCurrentThread) { "The Realm is already in a write transaction" }
        writeLock.lock()
    }

    fun commitTransaction() {
        check(writeLock.isHeldByCurrentThread) { "No write transaction is open on this thread" }
        synchronized(tables) { undoLog.clear() }
        writeLock.unlock()
    }

    fun cancelTransaction() {
        check(writeLock.isHeldByCurrentThread) { "No write transaction is open on this thread" }
        synchronized(tables) {
            undoLog.asReversed().forEach { it() }
            undoLog.clear()
        }
        writeLock.unlock()
    }

    fun <E : RealmObject> snapshot(clazz: Class<E>): List<E> = synchronized(tables) {
        tables[clazz]?.map { clazz.cast(it) } ?: emptyList()
    }

    /**
     * Stores a copy of [obj], or updates in place the stored object with the same primary key, and
     * returns the stored object. Model objects it links to are stored the same way.
     */
    fun <E : RealmObject> copyOrUpdate(obj: E): E {
        checkInTransaction()
        requireNotNull(primaryKey(obj.javaClass)) { "${obj.javaClass.simpleName} has no primary key" }
        @Suppress("UNCHECKED_CAST")
        return synchronized(tables) { copyIn(obj, IdentityHashMap()) as E }
    }

    fun delete(obj: RealmObject) {
        checkInTransaction()
        synchronized(tables) {
            if (obj.realmStore !== this) return
            val table = tables[obj.javaClass] ?: return
            val index = table.indexOfFirst { it === obj }
            if (index < 0) return
            table.removeAt(index)
            obj.realmStore = null
            undoLog.add {
                table.add(index, obj)
                obj.realmStore = this
            }
        }
    }

    private fun checkInTransaction() {
        check(writeLock.isHeldByCurrentThread) { "Cannot modify a Realm outside of a write transaction" }
    }

    private fun copyIn(source: RealmObject, copies: IdentityHashMap<RealmObject, RealmObject>): RealmObject {
        if (source.realmStore === this) return source
        copies[source]?.let { return it }
        val clazz = source.javaClass
        val table = tables.getOrPut(clazz) { ArrayList() }
        val key = primaryKey(clazz)
        val existing = key?.let { field ->
            val value = field.get(source)
            table.firstOrNull { valuesEqual(field.get(it), value) }
        }
        val target = existing ?: newInstance(clazz)
        copies[source] = target
        if (existing != null) {
            val oldValues = fields(clazz).map { it.get(existing) }
            undoLog.add { fields(clazz).forEachIndexed { i, field -> field.set(existing, oldValues[i]) } }
        } else {
            undoLog.add {
                table.removeIf { it === target }
                target.realmStore = null
            }
        }
        for (field in fields(clazz)) {
            field.set(target, copyValue(field.get(source), copies))
        }
        if (existing == null) {
            target.realmStore = this
            table.add(target)
        }
        return target
    }

    private fun copyValue(value: Any?, copies: IdentityHashMap<RealmObject, RealmObject>): Any? =
        when (value) {
            is RealmObject -> copyIn(value, copies)
            is RealmList<*> -> RealmList<Any?>().also { list -> value.forEach { list.add(copyValue(it, copies)) } }
            else -> value
        }

    private fun newInstance(clazz: Class<out RealmObject>): RealmObject {
        val constructor = clazz.getDeclaredConstructor()
        constructor.isAccessible = true
        return constructor.newInstance()
    }

    companion object {
        private val fieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()

        /** The persisted fields of a model class: its own and its superclasses' up to RealmObject. */
        fun fields(clazz: Class<*>): List<Field> = fieldsByClass.getOrPut(clazz) {
            val result = ArrayList<Field>()
            var current: Class<*>? = clazz
            while (current != null && current != RealmObject::class.java && current != Any::class.java) {
                for (field in current.declaredFields) {
                    if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers) || field.isSynthetic) continue
                    field.isAccessible = true
                    result.add(field)
                }
                current = current.superclass
            }
            result
        }

        fun field(clazz: Class<*>, name: String): Field =
            fields(clazz).firstOrNull { it.name == name }
                ?: throw IllegalArgumentException("Invalid field name '$name' in ${clazz.simpleName}")

        fun primaryKey(clazz: Class<*>): Field? = fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

        fun isIntegral(value: Number) = value is Int || value is Long || value is Short || value is Byte

        /** Equality of field values; numbers of different types compare by value. */
        fun valuesEqual(a: Any?, b: Any?): Boolean {
            if (a is Number && b is Number) {
                return if (isIntegral(a) && isIntegral(b)) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()
            }
            return a == b
        }

        /** [items] sorted by the named field, nulls first in ascending order. */
        fun <T> sorted(clazz: Class<*>, items: List<T>, fieldName: String, order: Sort): List<T> {
            val field = field(clazz, fieldName)
            val comparator = Comparator<T> { a, b ->
                @Suppress("UNCHECKED_CAST")
                compareValues(field.get(a) as Comparable<Any>?, field.get(b) as Comparable<Any>?)
            }
            return items.sortedWith(if (order == Sort.DESCENDING) comparator.reversed() else comparator)
        }
    }
}
