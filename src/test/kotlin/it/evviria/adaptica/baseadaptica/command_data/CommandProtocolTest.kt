/*
 * Reply bytes are built by hand with plain and chunk, wrapped with prepareRequest, and fed one
 * byte at a time into CommandManager's shared decoder, whose buffer is cleared before every reply.
 * Requests are checked by comparing the app's serialized frame with one built here from the same
 * payload. The helpers therefore spell out the layout: a code byte from CmdCode's ordinal, a
 * big-endian 16-bit size, the payload, then a two-byte CRC over those.
 */
package it.evviria.adaptica.baseadaptica.command_data

import it.evviria.adaptica.baseadaptica.data.MeasureParametersData
import it.evviria.adaptica.baseadaptica.data.VersionData
import it.evviria.utils.Crc16CCITT
import it.evviria.utils.KByteArray
import it.evviria.utils.prepareRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device protocol: framing, escaping, chunks, CRC and reply decoding. */
@RunWith(RobolectricTestRunner::class)
class CommandProtocolTest {

    /**
     * Two CRC bytes, high byte first, computed over the unframed, unescaped body.
     */
    private fun crc(bytes: List<Byte>) = Crc16CCITT.getCRC16CCITT(bytes.toByteArray()).getBytes().toList()

    /** A plain reply body: code, size, payload, CRC. */
    private fun plain(cmd: CmdCode, payload: ByteArray, crc: List<Byte>? = null): List<Byte> {
        // The size is split big-endian; for example, a 300-byte payload gives 0x01 0x2C.
        val body = listOf(cmd.ordinal.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload.toList()
        return body + (crc ?: crc(body))
    }

    /** One chunk: code, size with the chunk (and last) flags counting the 2-byte id, id, data, CRC. */
    private fun chunk(cmd: CmdCode, id: Int, data: ByteArray, last: Boolean, crc: List<Byte>? = null): List<Byte> {
        // Bit 15 marks a chunk and bit 14 the last chunk. The low bits count the data plus the
        // 2-byte id, so 10 data bytes in a chunk that is not the last give 0x800C.
        val size = 0x8000 or (if (last) 0x4000 else 0) or (data.size + 2)
        val body = listOf(cmd.ordinal.toByte(), (size shr 8).toByte(), size.toByte(), (id shr 8).toByte(), id.toByte()) + data.toList()
        return body + (crc ?: crc(body))
    }

    private fun frame(body: List<Byte>) = prepareRequest(KByteArray(body.toMutableList())).getBytes()

    /** Feeds the frames byte by byte, as BluetoothSerialManager does; returns the decoded answer. */
    private fun receive(vararg frames: ByteArray): Any? {
        CommandManager.clearDataStream()
        var done = false
        // done is overwritten for each byte, so only the final byte's return value reaches the
        // assertion.
        frames.forEach { bytes -> bytes.forEach { done = CommandManager.dataCommandDeserialization(it, false) } }
        assertTrue("the last byte completes the reply", done)
        // A refused reply still completes, and its answer then reads as null, which the failure
        // cases check.
        return CommandManager.getCommandAnswerCasted<Any?>()
    }

    @Before
    fun resetStream() = CommandManager.clearDataStream()

    @Test
    fun requestFrameIsEscapedAndCarriesCodeSizePayloadAndCrc() {
        val payload = """{"ageRange":2,"measureType":0,"patientName":"A","patientDateOfBirth":"2015/03/04"}""".toByteArray()
        val sent = frame(plain(CmdCode.SET_MEAS_PAR, payload))
        // The app's serializer must produce the same JSON text byte for byte, so the field order
        // in the literal matters.
        val request = prepareRequest(CommandManager.dataCommandSerialization(CmdCode.SET_MEAS_PAR,
            it.evviria.utils.JsonUtility.commandSerialization(MeasureParametersData(2, 0, "A", "2015/03/04"))).serialize())
        assertArrayEquals(sent, request.getBytes())
        assertEquals(listOf<Byte>(2, 2), request.getBytes().take(2))
        assertEquals(listOf<Byte>(2, 3), request.getBytes().takeLast(2))
        // every 0x02 inside the frame is followed by an inserted 0x00
        val inner = request.getBytes().drop(2).dropLast(2)
        // A 0x02 as the last inner byte would make inner[i + 1] throw, so every escape must also
        // end before the closing bytes.
        inner.forEachIndexed { i, b -> if (b == 2.toByte()) assertEquals(0.toByte(), inner[i + 1]) }
    }

    @Test
    fun crcIsCcittAndAWrongOneIsRefused() {
        // This input fixes the variant: another initial value, or reflection, would give different
        // bytes.
        assertEquals(listOf(0x29.toByte(), 0xB1.toByte()), crc("123456789".toByteArray().toList()))
        val json = """{"4097":"5.5.0","4102":true}""".toByteArray()
        val version = receive(frame(plain(CmdCode.GET_VERSION, json))) as VersionData
        assertEquals("5.5.0", version.versionSw)
        assertTrue(version.isTesting)
        // Only the CRC differs from the frame above, so the null comes from the CRC check alone.
        assertNull(receive(frame(plain(CmdCode.GET_VERSION, json, listOf(0, 0)))))
    }

    @Test
    fun escapedBytesAreRestoredBeforeDecoding() {
        // a 2-byte payload puts 0x02 in the size field, which travels escaped
        val answer = receive(frame(plain(CmdCode.GET_MEAS_PAR, "{}".toByteArray())))
        // An empty JSON object decodes to MeasureParametersData's default values.
        assertEquals(MeasureParametersData(), answer)
        // the payload's text is UTF-8
        val named = receive(frame(plain(CmdCode.GET_MEAS_PAR, """{"patientName":"José Müller"}""".toByteArray()))) as MeasureParametersData
        assertEquals("José Müller", named.patientName)
    }

    @Test
    fun acknowledgementsDecodeToOne() {
        // An empty payload still decodes to "1", the value CommandRepositoryTest counts for
        // setWiFiPower replies.
        assertEquals("1", receive(frame(plain(CmdCode.SET_WIFI_POWER, ByteArray(0)))))
    }

    @Test
    fun chunksAreJoinedInOrderAndOutOfOrderOrCorruptedOnesRefused() {
        val json = """{"4097":"5.5.0","4098":"B2","4103":"5.5.0-rc1"}""".toByteArray()
        // The split at byte 10 falls inside the JSON text, so the decoder must join the raw bytes
        // before parsing.
        val first = json.copyOfRange(0, 10)
        val second = json.copyOfRange(10, json.size)
        val version = receive(frame(chunk(CmdCode.GET_VERSION, 0, first, false)), frame(chunk(CmdCode.GET_VERSION, 1, second, true))) as VersionData
        assertEquals("B2", version.versionHw)
        assertEquals("5.5.0-rc1", version.versionString)
        // A first chunk that carries id 1 is out of order and is refused.
        assertNull(receive(frame(chunk(CmdCode.GET_VERSION, 1, first, false))))
        // A correct first chunk does not save a reply whose last chunk fails its CRC.
        assertNull(receive(frame(chunk(CmdCode.GET_VERSION, 0, first, false)), frame(chunk(CmdCode.GET_VERSION, 1, second, true, listOf(0, 0)))))
    }
}
