/*
 * Walks the chain of activities by reading shadowOf(activity).nextStartedActivity after each
 * screen settles, and builds each started intent's component class as a new Robolectric activity.
 * The walk ends at the first screen that starts nothing. For every screen, record prints the
 * visible view tree to stdout, then renders the screen or writes that tree into the out directory;
 * Runner.canDraw decides which, once. The device is started before the first activity is built and
 * stopped after the loop.
 */
package it.evviria.adaptica

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.evviria.adaptica.presentation.views.splashscreen.SplashScreenActivity
import it.evviria.adaptica.standin.TwoWinDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app under Robolectric, its Android host here, as Android would: SplashScreenActivity
 * from the launcher, then each activity it starts, with the stand-in 2WIN (stubs/device) switched
 * on. Not a test (surefire leaves *Launcher* out); run it with the README's command. Each screen
 * reached, and each dialog on it, is left in app/target/launcher as a PNG where Robolectric can draw
 * (its native graphics exist for linux x86_64 and macOS), else as a text dump of its views.
 * -Dlauncher.secure=false starts it on a device without a secure lock screen.
 */
@RunWith(AppLauncher.Runner::class)
class AppLauncher {

    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        companion object {
            /**
             * && binds tighter than ||, so this is true for x86_64 Linux or macOS, and also for
             * macOS on any architecture. For example, os.arch aarch64 with os.name Linux gives
             * false.
             */
            val canDraw = System.getProperty("os.arch") in listOf("amd64", "x86_64") &&
                System.getProperty("os.name").let { it.startsWith("Linux") || it.startsWith("Mac") } ||
                System.getProperty("os.name").startsWith("Mac")

            /**
             * Runs when Runner's companion is initialised, so NATIVE graphics mode is set before
             * the runner's constructor continues.
             */
            init {
                if (canDraw) System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
        }
    }

    /**
     * Deleted and recreated for each new instance, so a run leaves only its own screens. The path
     * is relative to the working directory.
     */
    private val out = File("target/launcher").apply { deleteRecursively(); mkdirs() }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val device = TwoWinDevice().start()
        // launcher.secure defaults to "true"; any value other than "true" (ignoring case) gives
        // false.
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
            .setIsDeviceSecure(System.getProperty("launcher.secure", "true").toBoolean())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_PRIVILEGED, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        // setup() takes the activity through create, start, postCreate, resume and visible.
        var activity: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        var screen = 0
        while (true) {
            // A fixed wait: the condition turns true only after SETTLE_MS of real time, while
            // waitFor keeps idling the main looper so the screen can move on.
            val end = System.currentTimeMillis() + SETTLE_MS
            waitFor("the screen to settle") { System.currentTimeMillis() > end }
            screen++
            record(activity.window.decorView, "$screen-${activity.javaClass.simpleName}")
            // The shown dialogs are collected across all activities, so a dialog still showing
            // from an earlier screen is recorded again under this screen's number.
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEachIndexed { i, dialog: Dialog ->
                record(dialog.window!!.decorView, "$screen-${activity.javaClass.simpleName}-dialog${i + 1}")
            }
            // nextStartedActivity takes the intent off the queue, so each start is followed only
            // once.
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        device.stop()
    }

    private fun record(view: View, name: String) {
        val dump = StringBuilder().also { dump(view, 0, it) }.toString()
        println("== $name\n$dump")
        if (Runner.canDraw) {
            // Exact 1024x600 specs give every screen the same size, whatever display Robolectric
            // configures.
            view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            // maxOf(..., 1) keeps the bitmap height above zero, which createBitmap needs.
            val bitmap = Bitmap.createBitmap(view.measuredWidth, maxOf(view.measuredHeight, 1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } else {
            File(out, "$name.txt").writeText(dump)
        }
    }

    private fun dump(view: View, depth: Int, to: StringBuilder) {
        // Returning here drops the whole subtree of a view that is invisible or gone, because the
        // recursion never reaches its children.
        if (view.visibility != View.VISIBLE) return
        // Ids of 0 or below are skipped, and runCatching drops ids with no resource entry name.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        to.append("  ".repeat(depth)).append(view.javaClass.simpleName)
        id?.let { to.append(" #").append(it) }
        if (view is TextView && view.text.isNotEmpty()) to.append(" \"").append(view.text).append('"')
        if (!view.isEnabled) to.append(" (disabled)")
        to.append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1, to)
    }

    companion object {
        private const val SETTLE_MS = 8000L
        private const val WIDTH = 1024
        private const val HEIGHT = 600
    }
}
