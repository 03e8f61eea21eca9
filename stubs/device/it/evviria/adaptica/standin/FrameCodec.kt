// Stand-in for the 2WIN device's side of the serial protocol (the device is a host this machine
// lacks): its own reading and writing of frames, kept apart from the app's codec so that a fault
// there is not hidden by sharing it. A frame is 02 02, the body with a 00 after every 02 byte,
// 02 03; a body is the command code, a 2-byte size, the payload and a CRC-16/CCITT over them.
package it.evviria.adaptica.standin

import java.io.ByteArrayOutputStream

/**
 * Collects the bytes read from the link and hands back each frame's body once it ends.
 */
class FrameCodec {

    private val body = ByteArrayOutputStream()
    private var afterTwo = false
    private var inFrame = false

    /** Takes one byte; returns the unescaped body when it closes a frame, else null. */
    fun feed(byte: Int): ByteArray? {
        if (!afterTwo) {
            if (byte == 2) afterTwo = true else if (inFrame) body.write(byte)
            return null
        }
        afterTwo = false
        when (byte) {
            0 -> if (inFrame) body.write(2)
            2 -> { inFrame = true; body.reset() }
            3 -> if (inFrame) { inFrame = false; return body.toByteArray() }
        }
        return null
    }

    companion object {

        /** CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF. */
        fun crc(bytes: ByteArray): Int {
            var crc = 0xFFFF
            for (b in bytes) {
                crc = crc xor ((b.toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            }
            return crc and 0xFFFF
        }

        /** A request body's code and payload, or null when its size or CRC does not hold. */
        fun parse(body: ByteArray): Pair<Int, ByteArray>? {
            if (body.size < 5) return null
            val size = ((body[1].toInt() and 0xFF) shl 8) or (body[2].toInt() and 0xFF)
            if (body.size != size + 5) return null
            val crc = ((body[size + 3].toInt() and 0xFF) shl 8) or (body[size + 4].toInt() and 0xFF)
            return if (crc == crc(body.copyOf(size + 3))) Pair(body[0].toInt() and 0xFF, body.copyOfRange(3, size + 3)) else null
        }

        /**
         * One plain frame, or, for a payload longer than maxPayload, numbered chunks: size bit 15
         * marks a chunk, bit 14 the last one, and the length counts the 2-byte chunk id.
         */
        fun frame(code: Int, payload: ByteArray, maxPayload: Int): ByteArray {
            val out = ByteArrayOutputStream()
            if (payload.size <= maxPayload) {
                write(out, byteArrayOf(code.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload)
            } else {
                val step = maxPayload - 2
                for ((id, start) in (payload.indices step step).withIndex()) {
                    val part = payload.copyOfRange(start, minOf(start + step, payload.size))
                    val size = 0x8000 or (if (start + step >= payload.size) 0x4000 else 0) or (part.size + 2)
                    write(out, byteArrayOf(code.toByte(), (size shr 8).toByte(), size.toByte(), (id shr 8).toByte(), id.toByte()) + part)
                }
            }
            return out.toByteArray()
        }

        private fun write(out: ByteArrayOutputStream, body: ByteArray) {
            val crc = crc(body)
            out.write(2)
            out.write(2)
            for (b in body + byteArrayOf((crc shr 8).toByte(), crc.toByte())) {
                out.write(b.toInt())
                if (b.toInt() == 2) out.write(0)
            }
            out.write(2)
            out.write(3)
        }
    }
}
