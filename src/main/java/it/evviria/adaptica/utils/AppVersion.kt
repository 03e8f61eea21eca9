/*
 * App version strings, paired by enum position with KaleidosVersion; UPDATE marks unknown strings.
 */
package it.evviria.adaptica.utils

enum class AppVersion(val version: String){
    VERSION_1_2_7("1.2.7"),
    VERSION_1_3_0("1.3.0"),
    UPDATE("UPDATE")
}
