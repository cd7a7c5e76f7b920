// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// Marks a model class; the in-memory store accepts any RealmObject, so this is only a marker.
package io.realm.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmClass
