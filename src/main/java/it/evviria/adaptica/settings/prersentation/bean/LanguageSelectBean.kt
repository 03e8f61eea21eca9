/*
 * Pairs a language name with a mutable selection flag that defaults to unselected.
 */
package it.evviria.adaptica.settings.prersentation.bean

data class LanguageSelectBean(
    val name: String,
    var selected: Boolean = false
)
