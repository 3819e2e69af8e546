package com.soldarel.connect.util.version

/**
 * Orders dotted version names part by part as numbers, so "1.10.0" is newer than "1.9.2"; missing
 * parts count as 0 and non-digits in a part are ignored.
 */
class VersionComprator : Comparator<String?> {

    /** Positive when first is newer than second, negative when older, 0 when equal. */
    override fun compare(first: String?, second: String?): Int {
        val a = parts(first)
        val b = parts(second)
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    private fun parts(version: String?): List<Int> {
        if (version.isNullOrBlank()) return emptyList()
        return version.trim().split(".").map { part -> part.filter { it.isDigit() }.toIntOrNull() ?: 0 }
    }
}
