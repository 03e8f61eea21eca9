/*
 * Kaleidos version strings, paired by enum position with AppVersion; UPDATE marks unknown strings.
 */
package it.evviria.adaptica.utils

enum class KaleidosVersion(val version: String){
    VERSION_5_4_2("5.4.2"),
    VERSION_5_5_0("5.5.0"),
    UPDATE("UPDATE")
}
