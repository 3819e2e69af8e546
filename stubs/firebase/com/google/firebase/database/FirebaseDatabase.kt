// Stand-in for the Firebase Realtime Database: a small in-memory JSON tree shared by the whole process. Values are
// stored as Gson would write them (objects as maps of their fields, numbers as Long or Double); writes apply at
// once, and listeners get snapshots of what is stored, posted to the main Looper as the real client delivers them.
// A value listener fires again whenever anything at, above or beneath its path changes. It starts with the doctors
// registered for chat that stubs/firebase/data/users.json holds.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import java.io.File
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    private val root = TreeMap<String, Any>(keyOrder)
    private val listeners = ArrayList<Pair<Query, ValueEventListener>>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private var pushCount = 0L

    init {
        root["users"] = plain(JsonParser().parse(File("stubs/firebase/data/users.json").readText()).asJsonObject.get("users"))!!
    }

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    /** A copy of the value stored at [path], or null. */
    @Synchronized
    internal fun read(path: List<String>): Any? {
        var node: Any? = root
        for (key in path) node = (node as? Map<*, *>)?.get(key)
        return copy(node)
    }

    /** Stores each value (null removes) at its path, then tells the listeners concerned. */
    internal fun write(writes: List<Pair<List<String>, Any?>>) {
        synchronized(this) {
            writes.forEach { (path, value) ->
                val tree = toTree(value)
                if (path.isEmpty()) {
                    root.clear()
                    @Suppress("UNCHECKED_CAST")
                    (tree as? Map<String, Any>)?.let { root.putAll(it) }
                } else {
                    put(root, path, tree)
                }
            }
        }
        val concerned = synchronized(this) {
            listeners.filter { (query, _) -> writes.any { (path, _) -> related(query.path, path) } }
        }
        concerned.forEach { (query, listener) -> deliver(query, listener, false) }
    }

    internal fun newPushKey(): String = synchronized(this) { String.format("-%011x%07x", System.currentTimeMillis(), ++pushCount) }

    internal fun listen(query: Query, listener: ValueEventListener, once: Boolean) {
        if (!once) synchronized(this) { listeners.add(Pair(query, listener)) }
        deliver(query, listener, once)
    }

    @Synchronized
    internal fun unlisten(listener: ValueEventListener) {
        listeners.removeAll { it.second === listener }
    }

    private fun deliver(query: Query, listener: ValueEventListener, once: Boolean) {
        val snapshot = query.snapshot()
        mainHandler.post {
            val active = once || synchronized(this) { listeners.any { it.second === listener } }
            if (active) listener.onDataChange(snapshot)
        }
    }

    private fun related(a: List<String>, b: List<String>): Boolean {
        val n = minOf(a.size, b.size)
        return a.subList(0, n) == b.subList(0, n)
    }

    private fun put(node: TreeMap<String, Any>, path: List<String>, value: Any?) {
        val key = path[0]
        if (path.size == 1) {
            if (value == null) node.remove(key) else node[key] = value
            return
        }
        @Suppress("UNCHECKED_CAST")
        val child = node[key] as? TreeMap<String, Any> ?: TreeMap(keyOrder)
        put(child, path.subList(1, path.size), value)
        if (child.isEmpty()) node.remove(key) else node[key] = child
    }

    private fun copy(value: Any?): Any? =
        if (value is Map<*, *>) TreeMap<String, Any>(keyOrder).also { m -> value.forEach { (k, v) -> m[k as String] = copy(v)!! } }
        else value

    companion object {
        internal val gson = Gson()

        /** Children are in key order: integer keys first, numerically, then the others as text. */
        internal val keyOrder = Comparator<String> { a, b ->
            val x = a.toIntOrNull()
            val y = b.toIntOrNull()
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }
        private val instance = FirebaseDatabase()

        fun getInstance(): FirebaseDatabase = instance

        /** Turns any value into the stored form: maps (arrays keyed by index), String, Long, Double, Boolean. */
        internal fun toTree(value: Any?): Any? = plain(if (value == null) JsonNull.INSTANCE else gson.toJsonTree(value))

        private fun plain(element: JsonElement): Any? = when {
            element.isJsonObject -> branch(element.asJsonObject.entrySet().map { Pair(it.key, it.value) })
            element.isJsonArray -> branch(element.asJsonArray.mapIndexed { i, e -> Pair(i.toString(), e) })
            element.isJsonPrimitive -> {
                val primitive = element.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    primitive.isNumber -> primitive.asBigDecimal.let {
                        try {
                            it.longValueExact()
                        } catch (e: ArithmeticException) {
                            it.toDouble()
                        }
                    }
                    else -> primitive.asString
                }
            }
            else -> null
        }

        /** An object without any non-null child is no node at all, as in the real database. */
        private fun branch(entries: List<Pair<String, JsonElement>>): Any? {
            val map = TreeMap<String, Any>(keyOrder)
            entries.forEach { (key, e) -> plain(e)?.let { map[key] = it } }
            return if (map.isEmpty()) null else map
        }
    }
}
