package it.evviria.adaptica.baseadaptica.model.data

import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiProtection
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStrength
import java.io.Serializable

/**
 * One network of the device's scan list.
 */
data class WiFiDataModel(
    val name: String = "",
    val protection: WiFiProtection = WiFiProtection.OPEN,
    val strength: WiFiStrength = WiFiStrength.LOW
) : Serializable
