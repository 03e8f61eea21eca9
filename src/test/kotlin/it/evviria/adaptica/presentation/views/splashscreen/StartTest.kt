/*
 * Drives the splash screen under Robolectric, with the keyguard's secure flag switched per test.
 * Without a secure lock screen, a GDPR dialog appears. Its positive button starts system Settings
 * for a result, and its negative button finishes the splash. With a secure lock screen, the splash
 * requests a fixed list of permissions. Once they are granted, or once Settings returns after a
 * lock screen was set and the permissions granted, it starts home. One test also writes an OEM
 * logo file first and expects the OEM splash theme.
 */
package it.evviria.adaptica.presentation.views.splashscreen

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.utils.FileUtility
import it.evviria.adaptica.dialog
import it.evviria.adaptica.presentation.dialogs.GdprDialog
import it.evviria.adaptica.presentation.views.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: splash, then the GDPR dialog without a secure lock screen, or the permissions, then home. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the exact list and order the splash must request. The permission test compares it
     * element by element.
     */
    private val permissions = arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.BLUETOOTH_PRIVILEGED, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Sets what KeyguardManager.isDeviceSecure reports, the flag that chooses between the GDPR
     * dialog and the permission request.
     */
    private fun secureLockScreen(secure: Boolean) =
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(secure)

    @Test
    fun withoutLockScreenGdprLeadsToSettingsAndBackToHome() {
        secureLockScreen(false)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val gdpr = splash.dialog<GdprDialog>("gdpr_dialog")
        gdpr.requireView().findViewById<Button>(R.id.bt_positive).performClick()
        // Settings is started for a result, so delivering that result through receiveResult is
        // what resumes the start.
        val settings = shadowOf(splash).nextStartedActivityForResult
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.action)

        // a lock screen set in Settings lets the start go on
        secureLockScreen(true)
        // The permissions are granted before the result is delivered, so the resumed start finds
        // them already held and opens home.
        shadowOf(app).grantPermissions(*permissions)
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun gdprExitClosesTheApp() {
        secureLockScreen(false)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        splash.dialog<GdprDialog>("gdpr_dialog").requireView().findViewById<Button>(R.id.bt_negative).performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun withLockScreenPermissionsAreAskedThenHomeOpens() {
        secureLockScreen(true)
        // The logo file is written before the splash is built, because the theme is checked right
        // after creation.
        FileUtility.writeLogoFile("OEM")
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertEquals(R.style.SplashThemeOEM, splash.themeResId)
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        // IntArray(size) is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as granted.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(permissions.size))
        val home: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
    }
}
