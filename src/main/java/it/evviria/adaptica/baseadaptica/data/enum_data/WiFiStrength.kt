/*
 * Two signal strength levels, each holding a string resource id.
 */
package it.evviria.adaptica.baseadaptica.data.enum_data

import it.evviria.adaptica.baseadaptica.R

enum class WiFiStrength(val stringId: Int) {
    LOW(R.string.wi_fi_strength_low),
    FAIR(R.string.wi_fi_strength_fair)
}
