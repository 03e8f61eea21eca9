package it.evviria.adaptica.baseadaptica.data

import java.io.Serializable

/**
 * Payload of SET_MEAS_PAR and reply to GET_MEAS_PAR. ageRange and measureType are the AgeRange and
 * MeasureType ordinals.
 */
data class MeasureParametersData(
    val ageRange: Int = 0,
    val measureType: Int = 0,
    val patientName: String = "",
    val patientDateOfBirth: String = ""
) : Serializable
