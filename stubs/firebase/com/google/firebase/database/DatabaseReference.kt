// Stand-in for the Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of
// FirebaseDatabase, written with setValue / updateChildren (each returns an already completed Task).
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {

    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference = DatabaseReference(database, path + split(pathString))

    /** A child with a new chronological key. */
    fun push(): DatabaseReference = child(database.newPushKey())

    fun setValue(value: Any?): Task<Void> {
        database.write(listOf(Pair(path, value)))
        return Tasks.forResult<Void>(null)
    }

    /** Writes each value at its (possibly multi-segment) relative path; the other children stay. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        database.write(update.map { (relative, value) -> Pair(path + split(relative), value) })
        return Tasks.forResult<Void>(null)
    }

    private fun split(pathString: String) = pathString.split('/').filter { it.isNotEmpty() }
}
