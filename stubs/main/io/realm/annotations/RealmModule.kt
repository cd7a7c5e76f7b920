// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// Marks a class that RealmConfiguration.Builder.modules accepts as a schema module.
package io.realm.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmModule(val library: Boolean = false, val allClasses: Boolean = false)
