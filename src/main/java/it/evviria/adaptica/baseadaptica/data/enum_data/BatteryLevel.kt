/*
 * Battery charge in six steps from LEVEL_000 to LEVEL_100 plus LEVEL_UNKNOWN, each holding the
 * Android string resource id of its label.
 */
package it.evviria.adaptica.baseadaptica.data.enum_data

import it.evviria.adaptica.baseadaptica.R

enum class BatteryLevel(val stringId: Int) {
    LEVEL_000(R.string.battery_level_000),
    LEVEL_020(R.string.battery_level_020),
    LEVEL_040(R.string.battery_level_040),
    LEVEL_060(R.string.battery_level_060),
    LEVEL_080(R.string.battery_level_080),
    LEVEL_100(R.string.battery_level_100),
    LEVEL_UNKNOWN(R.string.battery_level_unknown)
}
