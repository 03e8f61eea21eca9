package it.evviria.adaptica.baseadaptica.data.measure_result_datas

import java.io.Serializable

/**
 * One eye's refraction in a measure result: diopters for sphere, astigmatism (cylinder) and
 * spherical equivalent, axis in degrees, pupil diameter and gaze in millimetres.
 */
data class RefractionData(
    val sphere: Float = 0f,
    val astigmatism: Float = 0f,
    val axis: Float = 0f,
    val sphericalEquivalent: Float = 0f,
    val reliability: Float = 0f,
    val dimension: Float = 0f,
    val gazeX: Float = 0f,
    val gazeY: Float = 0f,
    val isHighDiopters: Boolean = false,
    val isValid: Boolean? = null
) : Serializable
