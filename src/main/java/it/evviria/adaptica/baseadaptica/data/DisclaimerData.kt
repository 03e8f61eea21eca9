package it.evviria.adaptica.baseadaptica.data

import java.io.Serializable

/**
 * Reply to GET_DISCLAIMER and SET_DISCLAIMER_ACC, and the payload of SET_DISCLAIMER_ACC.
 */
data class DisclaimerData(
    val disclaimerText: String? = null,
    val disclaimerCheck: String? = null,
    val disclaimerVersion: Int? = null,
    val disclaimerAccepted: Int? = null
) : Serializable
