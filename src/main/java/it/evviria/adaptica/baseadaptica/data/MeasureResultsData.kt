package it.evviria.adaptica.baseadaptica.data

import it.evviria.adaptica.baseadaptica.data.measure_result_datas.RefractionData
import java.io.Serializable

/**
 * Reply to GET_MEAS_RESULT. measureId is the device's measurement number; refractionCylinder 1
 * means the axis is given in plus-cylinder form.
 */
data class MeasureResultsData(
    val measureId: Long = 0,
    val refractionCylinder: Int = 0,
    val rightRefraction: RefractionData = RefractionData(),
    val leftRefraction: RefractionData = RefractionData(),
    val pupilsDistance: Float = 0f,
    val rightGazePoints: List<Float> = listOf(),
    val leftGazePoints: List<Float> = listOf()
) : Serializable
