/*
 * Immutable data class holding the result returned by sendPupils: a string id, six doubles and two
 * integers.
 */
package it.evviria.adaptica.measurement.domain

data class PupilsResponse(
    val id: String,
    val cl: Double,
    val kl: Double,
    val nl: Double,
    val cr: Double,
    val kr: Double,
    val nr: Double,
    val nLeft: Int,
    val nRight: Int
)
