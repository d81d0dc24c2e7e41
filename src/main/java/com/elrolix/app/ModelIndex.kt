/*
 * Loads three bundled JSON assets on first use, caches them, and answers lookups about model
 * files, models, parts and native routes. Every index-based query goes through index(), so
 * whichever method runs first triggers the parse. Each cache uses double-checked locking on this
 * object, and all caches share that one lock. partOf derives a second cache from the file entries
 * of the same index, and fp32Sibling uses modelsOf to reach a file's models before scanning their
 * file lists.
 */
package com.elrolix.app

import android.content.Context
import org.json.JSONObject
import java.util.HashMap

/**
 * Lazily loaded, cached views over model-index.json, native-routes.json and litert-models.json.
 */
object ModelIndex {
    /**
     * Volatile makes sure a thread that reads a non-null value also sees the fully parsed object,
     * which the unlocked first check relies on.
     */
    @Volatile private var idx: JSONObject? = null
    @Volatile private var parts: Map<String, Triple<JSONObject, Long, Long>>? = null
    @Volatile private var lit: JSONObject? = null
    @Volatile private var routes: JSONObject? = null

    private fun index(ctx: Context): JSONObject =
        idx ?: synchronized(this) {
            // The second null check runs under the lock, so two threads racing on the first load
            // parse the asset only once. A failed parse leaves the field null, and the next call
            // tries again.
            idx ?: JSONObject(ctx.assets.open("model-index.json").bufferedReader().use { it.readText() })
                .also { idx = it }
        }

    /** Parsed native-routes.json, cached after the first load. */
    fun routes(ctx: Context): JSONObject =
        routes ?: synchronized(this) {
            routes ?: JSONObject(ctx.assets.open("native-routes.json").bufferedReader().use { it.readText() })
                .also { routes = it }
        }

    /** Spec of one indexed model file; throws when sha256 is not an indexed file. */
    fun spec(ctx: Context, sha256: String): JSONObject =
        index(ctx).getJSONObject("files")
            .optJSONObject(sha256.lowercase()) ?: throw IllegalArgumentException("not a elrolix model file")

    /** Ids of the models listed under hiddenInStore.models in native-routes.json. */
    fun hidden(ctx: Context): Set<String> =
        routes(ctx).optJSONObject("hiddenInStore")?.optJSONObject("models")?.keys()
            ?.asSequence()?.toSet() ?: emptySet()

    /** Display name of a model; null when the name is missing, empty or the string "null". */
    fun modelName(ctx: Context, modelId: String): String? =
        index(ctx).optJSONObject("models")?.optJSONObject(modelId)?.optString("name")
            ?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Sibling of an indexed fp16 file (same name without "_fp16", or with "fp16" -> "fp32")
     * among the files of the models it backs; null when none.
     */
    fun fp32Sibling(ctx: Context, sha256: String): JSONObject? {
        val files = index(ctx).getJSONObject("files")
        val entry = files.optJSONObject(sha256.lowercase()) ?: return null
        val file = entry.optString("file")
        if ("fp16" !in file) return null
        // Both candidate spellings are checked. For example, model_fp16.bin gives the names
        // model.bin and model_fp32.bin.
        val names = setOf(file.replace("_fp16", ""), file.replace("fp16", "fp32"))
        for (mid in modelsOf(ctx, sha256)) {
            // Candidates come only from the models that list this file, so a matching name that
            // belongs to an unrelated model is never returned.
            val arr = index(ctx).optJSONObject("models")?.optJSONObject(mid)?.optJSONArray("files") ?: continue
            for (i in 0 until arr.length()) {
                val cand = files.optJSONObject(arr.getString(i)) ?: continue
                if (cand.optString("file") in names) return cand
            }
        }
        return null
    }

    /** Manifest ids of the models a file backs (reverse index). */
    fun modelsOf(ctx: Context, sha256: String): List<String> {
        val arr = index(ctx).getJSONObject("files")
            .optJSONObject(sha256.lowercase())?.optJSONArray("models") ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * Part of a file by part key: returns (file-level object, part offset, part bytes),
     * or null when the key is unknown.
     */
    fun partOf(ctx: Context, key: String): Triple<JSONObject, Long, Long>? {
        // Build the part -> (file, offset, bytes) map on first use.
        val table = parts ?: synchronized(this) {
            parts ?: run {
                val m = HashMap<String, Triple<JSONObject, Long, Long>>()
                val files = index(ctx).getJSONObject("files")
                for (k in files.keys()) {
                    val f = files.getJSONObject(k)
                    val pa = f.getJSONArray("parts")
                    // Offsets restart at zero for each file and add up in array order. For
                    // example, parts of 100 and 50 bytes get offsets 0 and 100.
                    var off = 0L
                    for (i in 0 until pa.length()) {
                        val p = pa.getJSONObject(i)
                        // When the same part key appears more than once, the last entry written
                        // wins.
                        m[p.getString("key")] = Triple(f, off, p.getLong("bytes"))
                        off += p.getLong("bytes")
                    }
                }
                // The map is published only after it is fully built, so readers outside the lock
                // never see a partial table.
                m.also { parts = it }
            }
        }
        return table[key]
    }

    /** LiteRT-LM entry for one model from litert-models.json; null when the model is absent. */
    fun litert(ctx: Context, modelId: String): JSONObject? =
        (lit ?: synchronized(this) {
            // Only the models object is cached. If that key is missing, the call throws and
            // nothing is stored.
            lit ?: JSONObject(ctx.assets.open("litert-models.json").bufferedReader().use { it.readText() })
                .getJSONObject("models").also { lit = it }
        }).optJSONObject(modelId)

    /** GGUF section of the index. Returns a fresh copy so the cached index is never changed
     *  by callers. */
    fun gguf(ctx: Context): JSONObject =
        JSONObject(index(ctx).getJSONObject("gguf").toString())

    /**
     * Native LM route for a model: a copy of native-routes.json lm.default with the entries
     * of lm.models[modelId] laid over it.
     */
    fun lmRoute(ctx: Context, modelId: String?): JSONObject {
        val lm = routes(ctx).getJSONObject("lm")
        // The copy through toString keeps put from changing the cached default. The overlay
        // replaces whole top-level keys. For example, a default of {a:1,b:2} with a model entry of
        // {b:3} gives {a:1,b:3}.
        val out = JSONObject(lm.getJSONObject("default").toString())
        val m = lm.optJSONObject("models")?.optJSONObject(modelId ?: "")
        if (m != null) for (k in m.keys()) out.put(k, m.get(k))
        return out
    }
}
