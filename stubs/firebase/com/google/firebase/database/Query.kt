// Stand-in for the Firebase Realtime Database's Query: a location with an optional orderByChild(..).equalTo(..)
// filter (children keep key order), read through value listeners.
package com.google.firebase.database

import java.util.TreeMap

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val equal: String? = null
) {

    fun orderByChild(child: String): Query = Query(database, path, child, equal)

    fun equalTo(value: String): Query = Query(database, path, orderBy, value)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.listen(this, listener, true)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(this, listener, false)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(listener)

    internal fun snapshot(): DataSnapshot {
        var value = database.read(path)
        if (orderBy != null && equal != null && value is Map<*, *>) {
            val matches = TreeMap<String, Any>(FirebaseDatabase.keyOrder)
            value.forEach { (key, child) ->
                val field = DataSnapshot(key as String, child).child(orderBy).value
                // The field is compared as text, so a number 5 matches equalTo("5"), unlike the
                // real client, which keeps string and number values apart.
                if (field != null && field.toString() == equal) matches[key] = child!!
            }
            value = if (matches.isEmpty()) null else matches
        }
        return DataSnapshot(path.lastOrNull(), value)
    }
}
