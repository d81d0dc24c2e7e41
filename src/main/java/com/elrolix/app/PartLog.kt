/*
 * Keeps a set of finished chunk indices for each part file in a JSON sidecar, which is rewritten
 * on every change with the part file's current length and mtime.
 */
package com.elrolix.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Which chunks of one download's part file are already complete,
// recorded in a `<part>.ok` sidecar.
// The sidecar is trusted only while the part file is no shorter than recorded
// and, at the recorded size, still has the recorded mtime; otherwise it reads
// as empty.
object PartLog {
    private fun rec(part: File) = File("${part.path}.ok")

    @Synchronized
    fun read(part: File): Set<Int> {
        val r = rec(part)
        if (!r.exists() || !part.exists()) return emptySet()
        return try {
            val j = JSONObject(r.readText())
            val len = j.getLong("len")
            // With a recorded len of 100, a 150-byte part keeps its set whatever its mtime, a
            // 100-byte part keeps it only if the mtime matches, and an 80-byte part reads as
            // empty.
            if (part.length() < len || (part.length() == len && part.lastModified() != j.getLong("mtime"))) emptySet()
            else j.getJSONArray("parts").let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() }
        } catch (_: Exception) { emptySet() }  // unreadable sidecar = fresh start
    }

    /**
     * The lock is on PartLog itself, so within this process no other call can run between the read
     * and the rewrite.
     */
    @Synchronized
    fun add(part: File, idx: Int) = write(part, read(part) + idx)

    @Synchronized
    fun keepBelow(part: File, idx: Int) = write(part, read(part).filterTo(sortedSetOf()) { it < idx })

    @Synchronized
    fun clear(part: File) { rec(part).delete() }

    private fun write(part: File, idx: Set<Int>) {
        val tmp = File("${rec(part).path}.tmp")
        tmp.writeText(JSONObject().put("len", part.length()).put("mtime", part.lastModified())
            .put("parts", JSONArray(idx.sorted())).toString())
        tmp.renameTo(rec(part))  // the sidecar is all-or-nothing, never half-written
    }
}
