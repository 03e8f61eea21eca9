/*
 * Drives the settings screen's Wi-Fi tabs under Robolectric against the device from DeviceTest,
 * whose networks, passwords and connect time each test sets before the screen reads them. The
 * helper extensions read view state by id. switchWiFiOn and network block through waitFor until
 * the expected views appear. Each test starts SettingsActivity on a tab index, acts through clicks
 * on real views, then waits for the state the device's replies should produce.
 */
package it.evviria.adaptica.settings.prersentation.settings_views.settings_wifi_list

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.settings.R
import com.google.android.material.tabs.TabLayout
import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiProtection
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStrength
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiType
import it.evviria.adaptica.baseadaptica.model.data.WiFiDataModel
import it.evviria.adaptica.dialog
import it.evviria.adaptica.settings.prersentation.SettingsActivity
import it.evviria.adaptica.settings.prersentation.dialog.ConnectToWiFiDialog
import it.evviria.adaptica.settings.prersentation.breakWrites
import it.evviria.adaptica.settings.prersentation.row
import it.evviria.adaptica.settings.prersentation.startSettings
import it.evviria.adaptica.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** The Wi-Fi tabs: the device's Wi-Fi power, its scan list, connecting to a network, and its status. */
@RunWith(RobolectricTestRunner::class)
class SettingsWiFiTest : DeviceTest() {

    /**
     * The two networks differ in protection, so only Clinic's password is checked on connect; Lab
     * connects whatever password is sent.
     */
    private val open = WiFiDataModel("Lab", WiFiProtection.OPEN, WiFiStrength.FAIR)
    private val protected = WiFiDataModel("Clinic", WiFiProtection.WPA2, WiFiStrength.LOW)

    private fun SettingsActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The loading indicator sits inside the srsv_wifi row, so it is looked up there rather than
     * across the whole activity.
     */
    private val SettingsActivity.loading get() = findViewById<View>(R.id.srsv_wifi).findViewById<View>(R.id.pb_row_loading).visibility == View.VISIBLE
    private val SettingsActivity.list get() = findViewById<RecyclerView>(R.id.rv_wi_fi_list)

    /** Turns the device's Wi-Fi on from the list tab's switch and waits for the scan list. */
    private fun SettingsActivity.switchWiFiOn() {
        waitFor("the switch") { !loading }
        findViewById<SwitchCompat>(R.id.sw_row).performClick()
        // Either view counts as the scan's end: the list when networks were found, the empty-state
        // text when none were.
        waitFor("the scan") { visible(R.id.rv_wi_fi_list) || visible(R.id.tv_no_wi_fi_found) }
    }

    private fun SettingsActivity.network(name: String): View {
        // Only the child views the RecyclerView currently holds are searched, each matched on its
        // name text.
        fun find() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_wi_fi_name).text == name }
        waitFor("network $name") { find() != null }
        return find()!!
    }

    @Test
    fun thePowerSwitchTurnsWiFiOnThenTheStatusThenTheScanListFollow() {
        val settings = startSettings(tab = 2)
        settings.switchWiFiOn()
        assertTrue(settings.findViewById<SwitchCompat>(R.id.sw_row).isChecked)
        // No networks are in range yet, so the device's scan returns an empty list and the
        // empty-state text shows.
        assertTrue(settings.visible(R.id.tv_no_wi_fi_found))

        // The device captures its scan list when asked to scan, so the new network appears only
        // after the row click below starts another scan.
        device.wifiNetworks[open] = ""
        settings.findViewById<View>(R.id.srsv_wifi).performClick()
        settings.network("Lab")
        assertTrue(!settings.visible(R.id.tv_no_wi_fi_found))

        settings.findViewById<SwitchCompat>(R.id.sw_row).performClick()
        // Turning power off sets the device's status to off and clears its scanned networks.
        waitFor("Wi-Fi off") { !settings.findViewById<SwitchCompat>(R.id.sw_row).isChecked && !settings.loading }
        assertTrue(!settings.visible(R.id.rv_wi_fi_list))
    }

    @Test
    fun aProtectedNetworkAsksThePasswordAndTheDialogFollowsEachConnectionToItsEnd() {
        device.wifiNetworks[open] = ""
        device.wifiNetworks[protected] = "secret"
        // longer than the dialog's first wait, so it sees the connection still connecting
        device.wifiConnectTime = 4000
        val settings = startSettings(tab = 2)
        settings.switchWiFiOn()

        // Clinic is WPA2, so clicking it opens a password prompt first; once the connect time has
        // passed, the device compares the entered text with "secret" and reports a connection
        // error for "wrong".
        settings.network("Clinic").performClick()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        prompt.findViewById<EditText>(R.id.etPwd).setText("wrong")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var dialog = settings.dialog<ConnectToWiFiDialog>("scan_bluetooth_devices_dialog")
        val status = dialog.requireView().findViewById<TextView>(R.id.tv_connection_status)
        val retry = dialog.requireView().findViewById<Button>(R.id.bt_retry)
        // Retry is disabled while the connection is in progress and enabled again with the failure
        // text.
        waitFor("connecting") { !retry.isEnabled }
        waitFor("the failure") { status.text == settings.getString(R.string.connection_failed) }
        assertTrue(retry.isEnabled)
        dialog.requireView().findViewById<Button>(R.id.bt_cancel).performClick()
        // Back to the device's default of 1000 ms for the next connection.
        device.wifiConnectTime = 1000

        val before = ShadowAlertDialog.getLatestAlertDialog()
        settings.network("Lab").performClick()
        // An open network connects without a password prompt, so the latest alert dialog must
        // still be the one from before.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before)
        dialog = settings.dialog("scan_bluetooth_devices_dialog")
        waitFor("the connection") { dialog.requireView().findViewById<TextView>(R.id.tv_connection_status).text == settings.getString(R.string.connected_successfully) }
        waitFor("the dialog to close itself") { dialog.dialog == null }

        // the status tab shows the network's details now that the device is connected
        settings.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        waitFor("the status") { settings.row(R.id.srv_wi_fi_status) == settings.getString(WiFiStatus.WIFI_CONNECTED.stringId) }
        // The expected values follow from the device's replies: the IP ends in the address's last
        // byte read as hex (0x16 = 22 for an address ending 16), and the type is WIFI_SECURE_ plus
        // the protection name, here OPEN.
        assertEquals(listOf("Lab", "192.168.1.22", settings.getString(WiFiType.WIFI_SECURE_OPEN.stringId), settings.getString(WiFiStrength.FAIR.stringId)),
            listOf(R.id.srv_network_name, R.id.srv_network_ip, R.id.srv_network_type, R.id.srv_wi_fi_strength).map { settings.row(it) })
        assertTrue(listOf(R.id.srv_network_name, R.id.srv_network_ip, R.id.srv_network_type, R.id.srv_wi_fi_strength).all { settings.visible(it) })
    }

    @Test
    fun aFailedPowerChangeOrListRequestEndsTheLoading() {
        val settings = startSettings(tab = 2)
        settings.switchWiFiOn()
        // With writes broken, the power change cannot reach the device, so the switch must fall
        // back to on and the loading indicator must clear.
        val mend = breakWrites()
        val switch = settings.findViewById<SwitchCompat>(R.id.sw_row)
        switch.performClick()
        waitFor("the switch back on") { switch.isChecked && !settings.loading }
        settings.findViewById<View>(R.id.srsv_wifi).performClick()
        // A failed list request must hide both the list's progress bar and the row's refreshing
        // indicator.
        waitFor("the list section hidden") { !settings.visible(R.id.pb_wi_fi_list) }
        assertTrue(settings.findViewById<View>(R.id.srsv_wifi).findViewById<View>(R.id.pb_row_refreshing).visibility != View.VISIBLE)
        mend()
    }

    @Test
    fun theStatusTabShowsOnlyTheStatusWhileNotConnected() {
        // Setting power directly on the device before the screen starts makes it report on but
        // unconnected, so there are no network details to show.
        device.setWifiPower(true)
        val settings = startSettings(tab = 1)
        waitFor("the status") { settings.row(R.id.srv_wi_fi_status) == settings.getString(WiFiStatus.WIFI_ON_UNCONNECTED.stringId) }
        assertTrue(listOf(R.id.srv_network_name, R.id.srv_network_ip, R.id.srv_network_type, R.id.srv_wi_fi_strength).none { settings.visible(it) })
    }
}
