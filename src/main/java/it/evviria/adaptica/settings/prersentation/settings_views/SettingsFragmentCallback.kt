/*
 * Lets child pages tell the parent settings fragment that initialization finished.
 */
package it.evviria.adaptica.settings.prersentation.settings_views

interface SettingsFragmentCallback {

    fun initCompleted()

}
