package it.evviria.adaptica.baseadaptica.data

import java.io.Serializable

/**
 * Reply to GET_MEAS_STATUS: measureStatus is one of the constants below, measureProgress a
 * percentage and measureError an ErrorEnumData code.
 */
data class MeasureStatusData(
    val measureStatus: Int = MEASURE_IDLE,
    val measureProgress: Int = 0,
    val measureError: Int = 0
) : Serializable {
    companion object {
        const val MEASURE_IDLE = 0
        const val MEASURE_RUNNING = 1
        const val MEASURE_DONE = 2
        const val MEASURE_FAILED = 3
    }
}
