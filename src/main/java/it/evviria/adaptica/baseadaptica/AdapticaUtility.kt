/*
 * Translates device protocol data for the app. It maps the first byte of a command frame to a
 * CmdCode, and flattens screening results into a string of '1'/'0' flags that can be read back as
 * a Boolean list. It also sorts an age computed from a birth year and month into one of six
 * buckets.
 */
package it.evviria.adaptica.baseadaptica

import it.evviria.adaptica.baseadaptica.command_data.CmdCode
import it.evviria.adaptica.baseadaptica.data.ScreeningTableThreshold
import it.evviria.utils.ifLet

/**
 * Only bytes[0] is read, and an empty array throws. Byte is signed, so 0x80..0xFF become negative;
 * those and any value above 22 map to INVALID_CMD.
 */
fun fromByteArrayToCmd(bytes: ByteArray): CmdCode {
    return when (bytes[0].toInt()) {
        0 -> CmdCode.INVALID_CMD
        1 -> CmdCode.SET_ID
        2 -> CmdCode.GET_VERSION
        3 -> CmdCode.GET_STATUS
        4 -> CmdCode.GET_MEAS_PAR
        5 -> CmdCode.SET_MEAS_PAR
        6 -> CmdCode.START_MEAS
        7 -> CmdCode.GET_MEAS_STATUS
        8 -> CmdCode.GET_MEAS_RESULT
        9 -> CmdCode.GET_MEAS_IMG
        10 -> CmdCode.SET_WIFI_POWER
        11 -> CmdCode.GET_WIFI_STATUS
        12 -> CmdCode.REQ_START_WIFI_N_LIST
        13 -> CmdCode.GET_WIFI_N_LIST
        14 -> CmdCode.WIFI_CONNECT
        15 -> CmdCode.GET_TIME
        16 -> CmdCode.SET_TIME
        17 -> CmdCode.GET_TELEMETRY
        18 -> CmdCode.SET_POWER
        19 -> CmdCode.SET_VNC
        20 -> CmdCode.GET_VNC_STATUS
        21 -> CmdCode.GET_DISCLAIMER
        22 -> CmdCode.SET_DISCLAIMER_ACC
        else -> CmdCode.INVALID_CMD
    }
}


/**
 * Builds one character per condition in a fixed order: hyperopia, myopia, astigmatism,
 * anisometropia, anisocoria, gaze. A null pair or null flag gives "0". For example, only myopia
 * true gives "010000". convertStringToResult relies on the same order.
 */
fun ScreeningTableThreshold.extractResultAsString(): String {
    return StringBuilder()
        .append(hyperopia?.second.convertResultToString())
        .append(
            myopia?.second.convertResultToString()
        )
        .append(
            astigmatism?.second.convertResultToString()
        )
        .append(
            anisometropia?.second.convertResultToString()
        )
        .append(
            anisocoria?.second.convertResultToString()
        )
        .append(
            gaze?.second.convertResultToString()
        )
        .toString()
}

/**
 * A null receiver becomes "0", so a missing result reads the same as a negative one.
 */
private fun Boolean?.convertResultToString(): String =
    this?.ifLet(
        { it }, { "1" }, { "0" }
    ) ?: "0"

/**
 * Each character becomes one entry, true only for '1'. An empty string gives an empty list, and
 * any other character reads as false.
 */
fun String.convertStringToResult() =
    mutableListOf<Boolean>().apply {
        for (i in this@convertStringToResult.indices) add(
            this@convertStringToResult[i] == '1'
        )
    }

fun dateOfBirthCalc(year: Int, month: Int, currentDate: Triple<Int, Int, Int>): Int {
    // The age in years from the whole months between the birth month and the current one (both
    // 1-based), e.g. 4 years to the month gives 4.0, which falls in bucket 1.
    val age = ((currentDate.first - year) * 12 + currentDate.second - month) / 12f
    // Upper bounds are inclusive. For example, 30 months gives 2.5 and bucket 0, while 31 months
    // gives about 2.58 and bucket 1. A negative age, from a birth date after currentDate, also
    // lands in bucket 0.
    return if (age <= 2.5) {
        0
    } else if (age <= 4.0) {
        1
    } else if (age <= 15.0) {
        2
    } else if (age <= 50.0) {
        3
    } else if (age <= 60.0) {
        4
    } else {
        5
    }
}
