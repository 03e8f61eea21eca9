package it.evviria.adaptica.baseadaptica.data

import java.io.Serializable

/**
 * Reply to GET_MEAS_IMG, and the body sent to the pupils service: imageData is the picture's
 * bytes in Base64.
 */
data class MeasureImage(
    val imageType: String = "",
    val imageData: String = ""
) : Serializable
