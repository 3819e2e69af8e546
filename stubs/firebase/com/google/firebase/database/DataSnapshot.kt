// Stand-in for the Firebase Realtime Database's DataSnapshot: an immutable copy of one node of the in-memory tree.
// Its value is a Map for objects (a List when the keys are 0..n-1), else String, Long, Double or Boolean; null when
// nothing is stored.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {

    val value: Any?
        get() = plain(node)

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    fun child(path: String): DataSnapshot {
        val keys = path.split('/').filter { it.isNotEmpty() }
        var n = node
        for (k in keys) n = (n as? Map<*, *>)?.get(k)
        return DataSnapshot(keys.lastOrNull() ?: key, n)
    }

    /** The value converted to [type] by Gson (fields by name). */
    fun <T> getValue(type: Class<T>): T? =
        value?.let { FirebaseDatabase.gson.fromJson(FirebaseDatabase.gson.toJsonTree(it), type) }

    private fun plain(n: Any?): Any? {
        if (n !is Map<*, *>) return n
        if (n.keys.withIndex().all { (i, k) -> k == i.toString() }) return n.values.map { plain(it) }
        return n.mapValues { plain(it.value) }
    }
}
