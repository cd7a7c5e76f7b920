// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// Marks the field that the in-memory store (see io.realm.RealmStore) uses as the primary key.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
