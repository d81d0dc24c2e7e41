/*
 * Reads the names and tensor element types of an ONNX model's graph inputs and outputs without
 * loading the whole file. It walks the top-level ModelProto fields on disk, enters only the graph
 * field, and loads just each input or output ValueInfoProto into a byte array. valueInfo extracts
 * the name and TypeProto from it, and elemType pulls the element type out of that TypeProto.
 * Unknown fields are skipped by wire type, and an unsupported wire type or an early end of file
 * raises an exception.
 */
package com.elrolix.app

import java.io.File
import java.io.RandomAccessFile

/** Lecteur de SIGNATURE ONNX minimal, en streaming (RandomAccessFile, mémoire bornée même pour
 *  les gros modèles) : extrait uniquement graph.input / graph.output (nom + dtype). Toute donnée
 *  inattendue lève une exception. */
object OnnxIo {
    /**
     * Element-type codes from the ONNX DataType enum, as they appear as values in the Io maps.
     */
    const val FLOAT = 1
    const val FLOAT16 = 10

    /**
     * Both maps go from name to element type, in file order; the value is 0 when no tensor element
     * type was found.
     */
    class Io(val inputs: Map<String, Int>, val outputs: Map<String, Int>)

    fun read(f: File): Io {
        val r = RandomAccessFile(f, "r")
        try {
            val inputs = LinkedHashMap<String, Int>()
            val outputs = LinkedHashMap<String, Int>()
            val end = r.length()
            while (r.filePointer < end) {
                // A tag is a varint: field = tag >>> 3 and wire = tag & 7. For example, the byte
                // 0x3A (58) gives field 7, wire 2, which is ModelProto.graph.
                val (field, wire) = tag(r)
                if (field == 7 && wire == 2) { // ModelProto.graph
                    // Absolute file offset where the graph message ends.
                    val endGraph = varint(r) + r.filePointer
                    while (r.filePointer < endGraph) {
                        val (gf, gw) = tag(r)
                        if ((gf == 11 || gf == 12) && gw == 2) { // GraphProto.input / .output
                            val len = varint(r).toInt()
                            // Only this one ValueInfoProto is held in memory; the byte count comes
                            // from the length varint.
                            val bytes = ByteArray(len).also { r.readFully(it) }
                            // An entry without a name is dropped, and a repeated name overwrites
                            // the earlier type.
                            valueInfo(bytes)?.let { (name, type) ->
                                (if (gf == 11) inputs else outputs)[name] = type
                            }
                            continue
                        }
                        // Other graph fields, including large initializer tensors, are passed over
                        // with seek and never read.
                        skip(r, gw)
                    }
                    // Scanning stops after the first graph field, so the rest of the file is never
                    // touched.
                    break
                }
                skip(r, wire)
            }
            // A file with no graph field yields two empty maps.
            return Io(inputs, outputs)
        } finally {
            r.close()
        }
    }

    private fun valueInfo(b: ByteArray): Pair<String, Int>? {
        val p = Buf(b)
        var name: String? = null
        var dtype = 0
        while (p.i < b.size) {
            val t = p.varint()
            val field = (t ushr 3).toInt()
            val wire = (t and 7).toInt()
            if (wire == 2) {
                val len = p.varint().toInt()
                val sub = p.i
                p.i += len
                when (field) {
                    1 -> name = String(b, sub, len) // name
                    // dtype stays 0 when the type field is absent.
                    2 -> dtype = elemType(Buf(b, sub, sub + len)) // type (TypeProto)
                }
            } else p.skip(wire)
        }
        // Returns null when the message has no name field.
        return name?.let { it to dtype }
    }

    /** TypeProto.tensor_type (field 1) → Tensor.elem_type (field 1, varint). */
    private fun elemType(p: Buf): Int {
        while (p.i < p.end) {
            val t = p.varint()
            val field = (t ushr 3).toInt()
            val wire = (t and 7).toInt()
            if (wire == 2) {
                val len = p.varint().toInt()
                val sub = p.i
                p.i += len
                // Sequence, map and other TypeProto variants use other field numbers and are
                // skipped, so the method returns 0 for them.
                if (field == 1) { // tensor_type
                    val tt = Buf(p.b, sub, sub + len)
                    while (tt.i < tt.end) {
                        val key = tt.varint()
                        val tf = (key and 7).toInt().let { w -> (key ushr 3).toInt() to w }
                        // Example: the bytes 0x08 0x01 are field 1, wire 0, value 1, which is
                        // FLOAT.
                        if (tf.first == 1 && tf.second == 0) return tt.varint().toInt()
                        tt.skip(tf.second)
                    }
                }
            } else p.skip(wire)
        }
        return 0
    }

    /**
     * i is the read cursor and end bounds the loops of the caller; varint itself reads b directly.
     */
    private class Buf(val b: ByteArray, var i: Int = 0, val end: Int = b.size) {
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val v = b[i++].toInt()
                // Groups of 7 bits, least significant first. Example: 0xAC 0x02 gives 0x2C | (2
                // shl 7) = 44 + 256 = 300.
                result = result or ((v and 0x7f).toLong() shl shift)
                if (v and 0x80 == 0) return result
                shift += 7
            }
        }
        /**
         * Group wire types 3 and 4 are not supported and raise an error.
         */
        fun skip(w: Int) {
            when (w) {
                0 -> varint()
                1 -> i += 8
                2 -> varint().toInt().let { n -> i += n }
                5 -> i += 4
                else -> error("wire $w")
            }
        }
    }

    private fun tag(r: RandomAccessFile): Pair<Int, Int> {
        val t = varint(r); return (t ushr 3).toInt() to (t and 7).toInt()
    }

    private fun varint(r: RandomAccessFile): Long {
        var result = 0L
        var shift = 0
        while (true) {
            val v = r.read()
            // RandomAccessFile.read returns -1 at end of file.
            if (v < 0) error("eof")
            result = result or ((v and 0x7f).toLong() shl shift)
            if (v and 0x80 == 0) return result
            shift += 7
        }
    }

    private fun skip(r: RandomAccessFile, w: Int) {
        when (w) {
            0 -> varint(r)
            1 -> r.seek(r.filePointer + 8)
            // A length-delimited field is skipped by reading its length varint and then seeking
            // past that many bytes.
            2 -> varint(r).let { n -> r.seek(r.filePointer + n) }
            5 -> r.seek(r.filePointer + 4)
            else -> error("wire $w")
        }
    }
}
