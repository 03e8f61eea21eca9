/*
 * Holds one command and its payload, turning it into an outgoing frame body or rebuilding a
 * received payload from one unchunked body or a run of numbered chunks. serialize writes code,
 * size, optional chunk id, payload and a CRC16-CCITT over them. deChunk reads that layout back,
 * checks it and adds data through payLoadMaker, which keeps payLoadSize equal to the stored
 * payload length. Once deChunk has left isChunk false, answerDeserialization turns the payload
 * into the class tied to cmdCode.
 */
package it.evviria.adaptica.baseadaptica.command_data

import android.util.Log

import it.evviria.adaptica.baseadaptica.fromByteArrayToCmd
import it.evviria.utils.Crc16CCITT
import it.evviria.utils.JsonUtility
import it.evviria.utils.KByteArray
import it.evviria.utils.fromByteArrayToInt
import it.evviria.utils.fromIntToByteArray

import java.io.IOException

class Command(
        private var routeId : Int,
        private var cmdCode : CmdCode,
        private var payLoadSize: KByteArray?,
        private var payLoad: KByteArray?,
        private var chunkId: Int,
        private var isChunk: Boolean
) {

    /**
     * Set only by answerDeserialization, and empty until a payload has been decoded.
     */
    private var json: String = ""

    /**
     * Returns null while no payload exists or chunks are still expected. Otherwise it returns the
     * decoded answer, or "1" when the typed decoding yields null.
     */
    @Throws(IOException::class)
    fun answerDeserialization() : Any? {

        Log.d("TEST", "Command: ${cmdCode.name}")

        return if ( payLoad != null && !isChunk ) {
            when ( cmdCode ) {
                CmdCode.INVALID_CMD -> {
                }

                else -> {
                    json = JsonUtility.jsonDeserialization(payLoad!!)
                    return JsonUtility.commandDeserialization(json, cmdCode.getClazz()) ?: "1"
                }
            }
        }
        else {
            null
        }

    }

    fun getResponseJson() : String {
        return json
    }

    /**
     * The layout is the code ordinal, the payLoadSize bytes, the chunk id only when isChunk is
     * set, the payload, and then the CRC of everything before it. payLoadSize and payLoad must be
     * set, or the !! calls throw.
     */
    fun serialize() : KByteArray {
        val command = KByteArray(mutableListOf())

        command.append(cmdCode.ordinal)
        command.append(payLoadSize!!)

        if (isChunk) command.append(chunkId)

        command.append(payLoad!!)

        command.append(Crc16CCITT.getCRC16CCITT(command.getBytes()))

        return command
    }

    /**
     * Expects a body without framing bytes. Returns null on any mismatch, short body or CRC error,
     * and false after the last chunk. Returns true after a middle chunk or a whole unchunked body.
     */
    fun deChunk(routeId: Int, kByteArray: KByteArray) : Boolean? {

        var isLastChunk  = false

        // A routeId of 0 means not yet bound, so the first call adopts the caller's route.
        if (this.routeId != 0 && this.routeId != routeId) {
            Log.e("ERROR", "Error deChunk -> A")
            return null
        }

        // A payload already present while chunkId is still 0 came from an unchunked body, so no
        // further body may be merged into it.
        if (payLoad != null && chunkId == 0) {
            if ( payLoad!!.size() > 0 ) {
                Log.e("ERROR", "Error deChunk -> B")
                return null
            }
        }

        this.routeId = routeId
        kByteArray.cleanBytes()

        val cmd = kByteArray.getData(1)
        val receivedCmdCode: CmdCode = fromByteArrayToCmd(cmd.getBytes())

        // INVALID_CMD accepts any code, which lets the first frame set it, and later chunks must
        // repeat it.
        if ( cmdCode != CmdCode.INVALID_CMD && cmdCode != receivedCmdCode ) {
            Log.e("ERROR", "Error deChunk -> C")
            return null
        }

        // Size header: bit 15 marks a chunk, bit 14 the last chunk, the low 14 bits the length
        val sizeBytes = kByteArray.getData(2).getBytes()
        val sizeHeader = fromByteArrayToInt(sizeBytes)

        val newPayload = KByteArray(mutableListOf())

        cmdCode = receivedCmdCode

        if ( ((sizeHeader) and 0x8000) != 0) {

            isChunk = true
            // The length counts the two chunk-id bytes. For example, header 0xC00A is a last chunk
            // of length 10, which leaves 8 data bytes.
            val dim = (sizeHeader and 0x3fff) - 2
            val chunkIdBytes = kByteArray.getData(2).getBytes()
            val receivedChunkId = fromByteArrayToInt(chunkIdBytes)

            // After the chunk id, the body must still hold the data plus its two CRC bytes.
            if ( kByteArray.size() < (dim + 2) ) {
                Log.e("ERROR", "Error deChunk -> D")
                return null
            }

            newPayload.append(kByteArray.getData(dim))

            if ( dim != newPayload.size() ) {
                Log.e("ERROR", "Error deChunk -> E")
                return null
            }

            // chunkId holds the next expected number, so chunks must arrive in order starting at
            // 0.
            if ( receivedChunkId != chunkId ) {
                Log.e("ERROR", "Error deChunk -> F")
                return null
            }

            // The CRC covers the code, the size bytes as received, the chunk id and the data.
            val crcBase = KByteArray(mutableListOf())
            crcBase.append(receivedCmdCode.ordinal)
            crcBase.append(KByteArray(sizeBytes.toMutableList()))
            crcBase.append(KByteArray(chunkIdBytes.toMutableList()))
            crcBase.append(newPayload)
            val receivedCrc = kByteArray.getData(2)

            if ( !Crc16CCITT.getCRC16CCITT(crcBase.getBytes()).equals(receivedCrc) ) {
                Log.e("ERROR", "Error deChunk -> CRC ERROR" )
                return null
            }

            chunkId++
            payLoadMaker(newPayload)

            if ( ( (sizeHeader) and 0x4000) != 0) {
                isLastChunk = true
                // Clearing isChunk is what lets answerDeserialization decode the collected
                // payload.
                isChunk = false
            }

            Log.d("TEST", "$isChunk / deChunk")
            if (isLastChunk) return false
            return true
        }
        else {
            // For example, header 0x0005 is an unchunked body with 5 data bytes followed by 2 CRC
            // bytes.
            val dim = sizeHeader and 0x3fff

            if ( kByteArray.size() < dim ) {
                return null
            }

            newPayload.append(kByteArray.getData(dim))

            val crcBase = KByteArray(mutableListOf())
            crcBase.append(receivedCmdCode.ordinal)
            crcBase.append(KByteArray(sizeBytes.toMutableList()))
            crcBase.append(newPayload)
            val calcCrc = Crc16CCITT.getCRC16CCITT(crcBase.getBytes())
            val finalCrc = kByteArray.getData(2)

            if ( !calcCrc.equals(finalCrc) ) {
                Log.e("ERROR", "Error deChunk -> CRC ERROR" )
                return null
            }

            payLoadMaker(newPayload)
        }

        return true

    }

    /**
     * Later chunks are appended to the existing payload, and the size is recomputed from the new
     * total.
     */
    private fun payLoadMaker(data: KByteArray) {
        if (payLoad != null) payLoad!!.append(data)
        else                 payLoad = data
        payLoadSize = KByteArray(payLoad!!.size().fromIntToByteArray())
    }

}
