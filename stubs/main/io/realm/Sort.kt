// Stand-in for Realm's Java library (io.realm): its native engine cannot load on a desktop JVM.
// Sort order of RealmQuery.sort.
package io.realm

enum class Sort {
    ASCENDING,
    DESCENDING
}
