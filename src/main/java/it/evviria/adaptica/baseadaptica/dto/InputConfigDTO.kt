package it.evviria.adaptica.baseadaptica.dto

import java.io.Serializable

/**
 * A patient read from the shared folder's input config; the measurement screens prefill from it.
 * ageRange and measureType are the AgeRange and MeasureType ordinals.
 */
data class InputConfigDTO(
    val patientName: String? = null,
    val patientDateOfBirth: String? = null,
    val ageRange: Int? = null,
    val measureType: Int? = null
) : Serializable
