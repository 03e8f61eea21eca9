/*
 * Splash screen actions: finish, or open system settings and recheck on return.
 */
package it.evviria.adaptica.presentation.views.splashscreen

interface SplashScreenCallback {
    fun onExit()
    fun onGoToSettings()
}
