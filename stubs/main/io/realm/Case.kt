// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// Case sensitivity of string conditions in RealmQuery.
package io.realm

enum class Case {
    SENSITIVE,
    INSENSITIVE
}
