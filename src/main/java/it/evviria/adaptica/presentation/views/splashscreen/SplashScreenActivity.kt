/*
 * Shows a branded splash screen and decides whether the user may go on to the home screen.
 * onCreate runs checkGDPR first, then picks a theme from the logo file, pins the font scale and
 * inflates the layout. If the device has a secure lock screen, the fixed permission list is
 * requested, and the result leads home. Otherwise a GDPR dialog is shown, and it reaches back
 * through SplashScreenCallback, either to exit or to open system settings. Returning from settings
 * runs the lock check again, so the flow can loop until a lock is set or the user exits.
 */
package it.evviria.adaptica.presentation.views.splashscreen

import android.Manifest
import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.data.enum_data.MeasureModality
import it.evviria.adaptica.baseadaptica.utils.FileUtility
import it.evviria.adaptica.presentation.dialogs.GdprDialog
import it.evviria.adaptica.presentation.views.home.HomeActivity

class SplashScreenActivity : AppCompatActivity(), SplashScreenCallback {

    companion object {
        /**
         * Links the permission request in checkPermissions to its answer in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CODE = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        checkGDPR()

        // Only "Titmus" and "OEM" get their own themes, and any other value falls back to
        // SplashThemeAdaptca; setTheme must come before setContentView to affect the inflated
        // layout.
        when (FileUtility.readLogoFile()) {

            "Titmus" -> setTheme(R.style.SplashThemeTitmus)
            "OEM" -> setTheme(R.style.SplashThemeOEM)
            else -> setTheme(R.style.SplashThemeAdaptca)

        }

        // Runs before setContentView so the layout is inflated with the pinned scale.
        adjustFontScale(resources.configuration)

        setContentView(R.layout.activity_splashscreen)
        // Both values are written on every creation, overwriting whatever was stored before.
        AdapticaPreferences.writeDisclaimerStatus(true)
        AdapticaPreferences.writeMeasureModality(MeasureModality.MODALITY_2WIN)
    }

    private fun checkGDPR() {

        // A secure lock screen is the gate: without one, the user only sees the GDPR dialog.
        if (isDeviceScreenLocked())
            checkPermissions(
                arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_PRIVILEGED,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        // A GDPR dialog restored with the activity is not shown twice.
        else if (supportFragmentManager.findFragmentByTag("gdpr_dialog") == null) GdprDialog
            .newInstance()
            .show(supportFragmentManager, "gdpr_dialog")
    }

    private fun goToMain() {
        // Finishing removes the splash screen from the back stack.
        HomeActivity.start(this)
        finish()
    }

    private fun isDeviceScreenLocked(): Boolean {
        // From API 23 the keyguard's isDeviceSecure is used; below it, a pattern setting or a
        // secure keyguard counts as locked.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) isDeviceLocked() else isPatternSet() || isPassOrPinSet()
    }

    private fun isPatternSet(): Boolean {
        return try {
            // A missing setting throws SettingNotFoundException, which is read as no pattern.
            Settings.Secure.getInt(contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED) == 1
        } catch (e: Settings.SettingNotFoundException) {
            false
        }
    }

    private fun isPassOrPinSet(): Boolean {
        return (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardSecure
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun isDeviceLocked(): Boolean {
        // Only reached on API 23 or higher, through isDeviceScreenLocked.
        return (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
    }

    private fun checkPermissions(manifestPermissions: Array<String>) {
        // Turns true once any permission is missing, and the short-circuit || then skips the
        // remaining checks; e.g. BLUETOOTH granted but ACCESS_FINE_LOCATION denied still requests
        // the whole array.
        var request = false
        manifestPermissions.forEach { s ->
            request = request || ContextCompat.checkSelfPermission(
                this@SplashScreenActivity,
                s
            ) != PackageManager.PERMISSION_GRANTED
        }

        // With everything granted, the app goes home without a prompt.
        if (request) ActivityCompat.requestPermissions(
            this@SplashScreenActivity,
            manifestPermissions,
            REQUEST_CODE
        )
        else goToMain()
    }

    override fun onExit() {
        finish()
    }

    override fun onGoToSettings() {
        // Request code 0 marks the return that onActivityResult handles.
        startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0)
            // Re-checks on return, so a lock set in settings now leads on to the permissions step.
            checkGDPR()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Goes home whatever grantResults holds, so denied permissions do not block entry.
            REQUEST_CODE ->
                goToMain()
        }
    }

    // Forces a font scale of 1 regardless of the system setting
    private fun adjustFontScale(configuration: Configuration) {
        // Changes the activity's own configuration object in place.
        configuration.fontScale = 1.0f
        val metrics = resources.displayMetrics
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        // Keeps sp equal to dp: with density 2.0, scaledDensity becomes 1.0 × 2.0 = 2.0.
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.resources.updateConfiguration(configuration, metrics)
    }

}
