/*
 * Converts frames to and from bytes: encode writes the header's UTF-8 byte length as a
 * little-endian 32-bit int, then the header and the payload, and decode reverses this, taking
 * every byte after the header as payload.
 */
package com.elrolix.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * A wire frame: a little-endian u32 header length, the JSON header, then an optional
 * raw payload.
 */
class Frame(val header: JSONObject, val payload: ByteArray = ByteArray(0)) {

    fun encode(): ByteArray {
        val h = header.toString().toByteArray(Charsets.UTF_8)
        return ByteBuffer.allocate(4 + h.size + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(h.size).put(h).put(payload).array()
    }

    companion object {
        fun decode(b: ByteArray): Frame {
            val n = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).int
            // Two bytes is the shortest JSON object text, {}, and a length that runs past the
            // buffer end is rejected; for example, n = 10 in a 12-byte buffer fails because only 8
            // bytes follow the length.
            require(n in 2..(b.size - 4)) { "bad frame" }
            val h = JSONObject(String(b, 4, n, Charsets.UTF_8))
            return Frame(h, b.copyOfRange(4 + n, b.size))
        }
    }
}
