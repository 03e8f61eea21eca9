/*
 * Collects incoming bytes one at a time into a frame and hands each completed body to a shared
 * Command. It then keeps the decoded answer for getCommandAnswerCasted. The Command persists
 * across frames so chunked replies accumulate, and it is replaced by a fresh INVALID_CMD one after
 * an answer, an error or a stop.
 */
package it.evviria.adaptica.baseadaptica.command_data

import android.util.Log

import it.evviria.utils.KByteArray
import it.evviria.utils.fromIntToByteArray

import java.io.IOException

object CommandManager {

    private var commandAnswer : Any? = null
    private val answer = KByteArray(mutableListOf())
    /**
     * INVALID_CMD with routeId 0 lets the next received frame set both.
     */
    private var command = Command(0, CmdCode.INVALID_CMD, null, null, 0, false)
    var responseJson: String = ""

    @Suppress("UNCHECKED_CAST")
    fun <T> getCommandAnswerCasted() : T {
        try{
            return commandAnswer as T
        }
        catch (e: Exception){
            throw Exception("Wrong data structure to deserialize the answer")
        }
    }

    /**
     * Always builds an unchunked command with route 0 and chunk id 0.
     */
    fun dataCommandSerialization(cmd: CmdCode, payLoad: KByteArray) : Command {

        val size = payLoad.size().fromIntToByteArray()

        return Command(0, cmd, KByteArray(size), payLoad, 0, false)

    }

    /**
     * Returns true when listening can end (answer stored, error or stop), and false when more
     * bytes are needed, including after a middle chunk.
     */
    @Throws(IOException::class)
    fun dataCommandDeserialization(data: Byte, stopListening: Boolean) : Boolean {

        answer.append(data)

        // A frame is complete when it ends with the 0x02 0x03 sequence
        if ( answer.size() >= 7 && answer.at(answer.size()-1) == 0x03.toByte() && answer.at(answer.size()-2) == 0x02.toByte() ) {

            if (stopListening) {

                commandAnswer = null
                answer.clear()
                command = Command(0, CmdCode.INVALID_CMD, null, null, 0, false)
                return true
            }

            // When a frame opens with a single 0x02, padding it lets the two removals below strip
            // exactly the start marker.
            if (answer.at(0) == 0x02.toByte() && answer.at(1) != 0x02.toByte()) {
                answer.prepend(KByteArray(mutableListOf(0x02.toByte())))
            }

            answer.remove(0)
            answer.remove(0)
            answer.remove(answer.size()-1)
            answer.remove(answer.size()-1)

            val deChunk =  command.deChunk(0, answer)

            // On error the partial state is dropped, and true is returned with commandAnswer null.
            if ( deChunk == null ) {
                commandAnswer = null
                answer.clear()
                command = Command(0, CmdCode.INVALID_CMD, null, null, 0, false)
                return true
            }

            val answerData = command.answerDeserialization()

            // Each decoded frame appends its JSON text here until clearDataStream empties it.
            responseJson += command.getResponseJson()
            Log.d("TEST JSON", responseJson)

            answer.clear()

            // A null answer means chunks are still expected, so the Command is kept.
            if (answerData != null) {

                commandAnswer = answerData
                command = Command(0, CmdCode.INVALID_CMD, null, null, 0, false)

                return true

            }

        }

        return false

    }

    fun clearDataStream() {
        responseJson = ""
    }

}
