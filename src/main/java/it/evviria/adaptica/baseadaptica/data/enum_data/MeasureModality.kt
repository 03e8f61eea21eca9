/*
 * Two measurement modes, as plain constants with no attached data.
 */
package it.evviria.adaptica.baseadaptica.data.enum_data

enum class MeasureModality {
    MODALITY_2WIN,
    MODALITY_CR_APP
}
