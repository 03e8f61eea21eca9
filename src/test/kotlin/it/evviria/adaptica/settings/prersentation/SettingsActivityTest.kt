/*
 * Shared helpers plus tests for the settings screen. startSettings opens it as a user would: start
 * a connected home, wait for the settings card to enable, click it, replay the captured intent
 * into a real activity, wait for the tab group and optionally select a tab. row reads a row's
 * value text, and alert waits for an AlertDialog whose context chain reaches this activity.
 * breakWrites swaps the Bluetooth socket's output stream through reflection, so writes fail until
 * the returned block restores it. The tests cover the general tab's values, per-row refresh, "N/A"
 * after failed requests, and shutdown by click or long press.
 */
package it.evviria.adaptica.settings.prersentation

import android.app.Dialog
import android.bluetooth.BluetoothSocket
import android.content.ContextWrapper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import com.example.settings.R
import com.google.android.material.tabs.TabLayout
import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.baseadaptica.bluetooth.BluetoothSerialManager
import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.dialog
import it.evviria.adaptica.settings.prersentation.dialog.ShutDownBluetoothDeviceDialog
import it.evviria.adaptica.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.PipedOutputStream

/** Settings as the app opens it: from a connected home, by its card. */
fun DeviceTest.startSettings(tab: Int = 0): SettingsActivity {
    val home = startConnectedHome().get()
    val card = home.findViewById<View>(R.id.cv_settings)
    // A click before the card is enabled would start nothing, and nextStartedActivity would then
    // be null.
    waitFor("the settings card") { card.isEnabled }
    card.findViewById<View>(R.id.cardView).performClick()
    val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    waitFor("the settings tabs") { settings.findViewById<View>(R.id.group_settings)?.visibility == View.VISIBLE }
    // Tab 0 is selected on open, so only higher indexes need selecting. A missing index throws on
    // !!.
    if (tab > 0) settings.findViewById<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.select()
    return settings
}

/**
 * The value is resolved inside the row's own view, since every row has a child with the same
 * tv_row_value id.
 */
fun SettingsActivity.row(id: Int): String = findViewById<View>(id).findViewById<TextView>(R.id.tv_row_value).text.toString()

/** The alert dialog this screen shows. */
fun SettingsActivity.alert(): AlertDialog {
    // A dialog counts when it is showing and walking its context through
    // ContextWrapper.baseContext reaches this activity. The sequence ends at the first context
    // that is not a wrapper.
    fun Dialog.shows() = isShowing && generateSequence(context) { (it as? ContextWrapper)?.baseContext }.contains(this@alert)
    waitFor("an alert") { ShadowDialog.getShownDialogs().any { it.shows() } }
    // The most recently shown match is taken, and the cast fails if it is not an AlertDialog.
    return ShadowDialog.getShownDialogs().last { it.shows() } as AlertDialog
}

/** Makes the app's writes to the device fail, as a broken Bluetooth link does; the returned block mends them. */
fun breakWrites(): () -> Unit {
    // The socket is a private field of the manager singleton, so it is read through reflection.
    val field = BluetoothSerialManager::class.java.getDeclaredField("bluetoothSocket").apply { isAccessible = true }
    val socket = field.get(BluetoothSerialManager.getInstance()) as BluetoothSocket
    // The cast requires the device socket's output to be a PipedOutputStream.
    val out = socket.outputStream as PipedOutputStream
    // A new PipedOutputStream is connected to no input, so every write on it throws IOException,
    // just as a broken link does.
    shadowOf(socket).setOutputStream(PipedOutputStream())
    // The closure keeps the original stream, so mending restores the same pipe.
    return { shadowOf(socket).setOutputStream(out) }
}

/** The general tab: status and version rows, and the power row. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : DeviceTest() {

    @Test
    fun generalTabShowsStatusAndVersionAndATapRefreshesItsRowAlone() {
        device.softwareVersion = "5.6.1"
        device.setWifiPower(true)
        val settings = startSettings()
        // The expected battery text is the label resource for LEVEL_080, the level the rows must
        // show before the change below.
        val battery = settings.getString(BatteryLevel.LEVEL_080.stringId)
        waitFor("the rows") { settings.row(R.id.srv_serial_number) == "000A959D6816" && settings.row(R.id.srv_battery) == battery }
        assertEquals(settings.getString(WiFiStatus.WIFI_ON_UNCONNECTED.stringId), settings.row(R.id.srv_wifi))
        assertEquals(listOf("5.6.1", "2.1", "1.4"), listOf(R.id.srv_version_software, R.id.srv_version_hardware, R.id.srv_pr).map { settings.row(it) })

        device.softwareVersion = "5.7.0"
        device.battery = BatteryLevel.LEVEL_020
        // Only the software row is tapped, so the battery row must keep its old text although the
        // device now reports LEVEL_020.
        settings.findViewById<View>(R.id.srv_version_software).performClick()
        waitFor("the software version") { settings.row(R.id.srv_version_software) == "5.7.0" }
        assertEquals(battery, settings.row(R.id.srv_battery))
        settings.findViewById<View>(R.id.srv_battery).performClick()
        waitFor("the battery") { settings.row(R.id.srv_battery) == settings.getString(BatteryLevel.LEVEL_020.stringId) }
    }

    @Test
    fun aRowWhoseRequestFailsShowsNa() {
        val settings = startSettings()
        waitFor("the rows") { settings.row(R.id.srv_serial_number) == "000A959D6816" }
        // The mend block is dropped, so writes stay broken for the rest of this test.
        breakWrites()
        settings.findViewById<View>(R.id.srv_wifi).performClick()
        settings.findViewById<View>(R.id.srv_pr).performClick()
        waitFor("N/A") { settings.row(R.id.srv_wifi) == "N/A" && settings.row(R.id.srv_pr) == "N/A" }
        // The hardware row was not tapped, so it keeps the value loaded before writes broke.
        assertEquals("2.1", settings.row(R.id.srv_version_hardware))
        // so do the Wi-Fi status tab's
        settings.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        waitFor("N/A on the Wi-Fi tab") { settings.row(R.id.srv_wi_fi_status) == "N/A" }
    }

    @Test
    fun powerRowClickShutsTheDeviceDownAndTheScreenCloses() {
        val settings = startSettings()
        settings.findViewById<View>(R.id.srpv_system).performClick()
        // The device is unlinked before the alert is looked for, and the alert's positive button
        // then closes the screen.
        waitFor("the device to power off") { !device.isLinked }
        settings.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the screen to close") { settings.isFinishing }
    }

    @Test
    fun longPressOpensTheShutdownDialogWhichRetriesAfterAnErrorAndClosesWithTheScreen() {
        val settings = startSettings()
        val mend = breakWrites()
        settings.findViewById<View>(R.id.srpv_system).performLongClick()
        val dialog = settings.dialog<ShutDownBluetoothDeviceDialog>("shut_down_bluetooth_device_dialog")
        val view = dialog.requireView()
        assertEquals(settings.getString(R.string.shutting_down_device, device.name), view.findViewById<TextView>(R.id.tv_shut_down_bluetooth_device).text.toString())
        // group3 becomes visible only in the error state, which the broken writes cause.
        waitFor("the error state") { view.findViewById<Group>(R.id.group3).visibility == View.VISIBLE }
        assertEquals(settings.getString(R.string.shut_down_failed), view.findViewById<TextView>(R.id.tv_connection_status).text.toString())

        // Writes are mended before the retry, so the second shutdown reaches the device.
        mend()
        view.findViewById<Button>(R.id.bt_retry).performClick()
        waitFor("the screen to close") { settings.isFinishing }
        // A null dialog means the DialogFragment was dismissed along with the screen.
        assertTrue(!device.isLinked && dialog.dialog == null)
    }
}
