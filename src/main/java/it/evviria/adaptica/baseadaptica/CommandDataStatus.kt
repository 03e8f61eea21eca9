/*
 * Converts a Message's what code into the CommandDataStatus at that ordinal; a code outside the
 * enum's range throws.
 */
package it.evviria.adaptica.baseadaptica

import android.os.Message

fun Message.getCommandDataStatus(): CommandDataStatus {
    val values = CommandDataStatus.values()
    return values[this.what]
}
