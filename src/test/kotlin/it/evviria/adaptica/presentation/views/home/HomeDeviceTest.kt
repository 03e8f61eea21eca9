/*
 * Drives HomeActivity against the device inherited from DeviceTest. It covers status icons,
 * package and version checks, link loss, Bluetooth scanning and switching, the logo mode and the
 * disclaimer. Each test sets the device's fields before home starts, since home reads them while
 * connecting, and then polls the UI with waitFor. Dialogs are fetched by fragment tag through the
 * dialog helper, or as the latest dialog when shown directly. The paired devices table is read and
 * cleared on a worker thread that is joined at once, off the test's main thread, since Room by
 * default refuses main-thread queries.
 */
package it.evviria.adaptica.presentation.views.home

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.data.enum_data.BluetoothState
import it.evviria.adaptica.baseadaptica.data.enum_data.MeasureModality
import it.evviria.adaptica.baseadaptica.dialog.CloudPackageIstalledDialog
import it.evviria.adaptica.baseadaptica.dialog.PackageNotInstalledDialog
import it.evviria.adaptica.baseadaptica.model.repository.BluetoothRepository
import it.evviria.adaptica.baseadaptica.storage.db.AdapticaRoomDatabase
import it.evviria.adaptica.baseadaptica.utils.FileUtility
import it.evviria.adaptica.dialog
import it.evviria.adaptica.linkState
import it.evviria.adaptica.presentation.dialogs.ChangeAppMeasurementTypeDialog
import it.evviria.adaptica.presentation.dialogs.ScanBluetoothDeviceDialog
import it.evviria.adaptica.presentation.widget.CardViewImageText
import it.evviria.adaptica.presentation.widget.CustomScrollView
import it.evviria.adaptica.standin.TwoWinDevice
import it.evviria.adaptica.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

/** Home's device jobs against the stand-in 2WIN. */
@RunWith(RobolectricTestRunner::class)
class HomeDeviceTest : DeviceTest() {

    /**
     * True when the drawable was inflated from that resource id, as Robolectric's drawable shadow
     * records it.
     */
    private fun ImageView.shows(res: Int) = shadowOf(drawable).createdFromResId == res

    private fun HomeActivity.tapCard(id: Int) = findViewById<CardViewImageText>(id).findViewById<View>(R.id.cardView).performClick()

    /**
     * Message text of the most recent dialog, which is where a tap on a disabled card reports its
     * reason.
     */
    private fun latestMessage() = (ShadowDialog.getLatestDialog() as Dialog).findViewById<TextView>(android.R.id.message).text.toString()

    private fun pairedAddresses() = AdapticaRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).devicesDao().let { dao ->
        var addresses = listOf<String>()
        // join makes the read finish, and its write to addresses become visible, before addresses
        // is returned.
        thread { addresses = dao.getAllDevices().map { it.macAddress } }.join()
        addresses
    }

    @Test
    fun reconnectsAndShowsStatusPackagesAndTestingVersion() {
        // Packages and the testing flag are set before home connects, so its checks and the toast
        // reflect them.
        device.installedPackages += listOf(6, 16, 17)
        device.testing = true
        val home = startConnectedHome().get()
        waitFor("the status icons") {
            home.findViewById<ImageView>(R.id.iv_battery).shows(R.drawable.ic_battery_80) &&
                home.findViewById<ImageView>(R.id.iv_cloud).shows(R.drawable.ic_cloud) &&
                home.findViewById<ImageView>(R.id.iv_bluetooth).shows(R.drawable.ic_bluetooth_connected)
        }
        val viewModel = ViewModelProviders.of(home).get(HomeViewModel::class.java)
        assertTrue(viewModel.isCRAvailable && viewModel.isSharedFolderAvailable && viewModel.isAIAvailable)
        // With testing set, home toasts a version text starting with "5.5.0 (".
        waitFor("the testing version toast") { ShadowToast.getTextOfLatestToast()?.contains("5.5.0 (") == true }

        home.findViewById<ImageView>(R.id.iv_cloud).performClick()
        home.dialog<CloudPackageIstalledDialog>("cloud_package_installed_dialog").dismiss()
        home.findViewById<ImageView>(R.id.iv_path).performClick()
        val modality = home.dialog<ChangeAppMeasurementTypeDialog>("change_app_measurement_type_dialog")
        // Choosing CR and then saving must both swap the path logo and persist MODALITY_CR_APP.
        modality.requireView().findViewById<ImageButton>(R.id.ib_cr).performClick()
        modality.requireView().findViewById<Button>(R.id.bt_save).performClick()
        waitFor("the CR logo") { home.findViewById<ImageView>(R.id.iv_path).shows(R.drawable.ic_cr) }
        assertEquals(MeasureModality.MODALITY_CR_APP, AdapticaPreferences.readMeasureModality())
    }

    @Test
    fun missingPackagesAndAnOlderDeviceSoftwareShowTheirDialogs() {
        // Device software 5.4.2 is older than this app accepts, so the update check disables the
        // measure card and polling stays off.
        device.softwareVersion = "5.4.2"
        val home = startConnectedHome().get()
        waitFor("the measure card to be disabled by the update check") { !home.findViewById<CardViewImageText>(R.id.cv_measure).isEnabled }
        assertFalse(ViewModelProviders.of(home).get(HomeViewModel::class.java).isPolling)
        home.tapCard(R.id.cv_measure)
        // A tap on the disabled card shows the update message.
        assertEquals(home.getString(R.string.update_kaleidos_message), latestMessage())

        home.findViewById<ImageView>(R.id.iv_cloud).performClick()
        home.dialog<PackageNotInstalledDialog>("package_not_installed_dialog").dismiss()
        waitFor("the dialog to close") { home.supportFragmentManager.findFragmentByTag("package_not_installed_dialog") == null }
        home.findViewById<ImageView>(R.id.iv_path).performClick()
        // Without the CR package, choosing CR opens the package-not-installed dialog instead, and
        // the modality stays MODALITY_2WIN.
        home.dialog<ChangeAppMeasurementTypeDialog>("change_app_measurement_type_dialog")
            .requireView().findViewById<ImageButton>(R.id.ib_cr).performClick()
        home.dialog<PackageNotInstalledDialog>("package_not_installed_dialog")
        assertEquals(MeasureModality.MODALITY_2WIN, AdapticaPreferences.readMeasureModality())
    }

    @Test
    fun theAppOfTheOlderPairMeasuresWithTheOlderDeviceSoftware() {
        val app = RuntimeEnvironment.getApplication()
        // App version 1.2.7 with device software 5.4.2 is accepted: unlike the test above, the
        // measure card stays enabled and the disclaimer follows the version check.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.7"
        device.softwareVersion = "5.4.2"
        // True marks the disclaimer as still to be accepted; acceptance writes false, as the
        // disclaimer test checks.
        AdapticaPreferences.writeDisclaimerStatus(true)
        val home = startConnectedHome().get()
        // the disclaimer is asked for once the version is checked
        waitFor("the disclaimer") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bt_accept) != null }
        assertTrue(home.findViewById<CardViewImageText>(R.id.cv_measure).isEnabled)
    }

    @Test
    fun aLostLinkDisablesTheCardsAndTheBatteryTapsSetTheLogoMode() {
        val home = startConnectedHome().get()
        device.dropLink()
        waitFor("the cards to be disabled") {
            !home.findViewById<CardViewImageText>(R.id.cv_measure).isEnabled && !home.findViewById<CardViewImageText>(R.id.cv_settings).isEnabled
        }
        assertTrue(home.findViewById<ImageView>(R.id.iv_bluetooth).shows(R.drawable.ic_bluetooth_not_connected))
        home.tapCard(R.id.cv_settings)
        // Tapping a disabled card shows the disconnected message and starts no activity.
        assertEquals(home.getString(R.string.device_disconnected_message), latestMessage())
        assertEquals(null, shadowOf(home).nextStartedActivity)

        // Twenty battery taps switch the logo file to Titmus, and forty more switch it back to
        // Adaptica, even with the link down.
        repeat(20) { home.findViewById<ImageView>(R.id.iv_battery).performClick() }
        assertEquals("Titmus", FileUtility.readLogoFile())
        repeat(40) { home.findViewById<ImageView>(R.id.iv_battery).performClick() }
        assertEquals("Adaptica", FileUtility.readLogoFile())
        // back leaves home
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun withoutPairedDevicesScanFindsTheDeviceAndRemembersIt() {
        val dao = AdapticaRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).devicesDao()
        // With the table emptied before home is built, home has no device to reconnect to and
        // opens the scan dialog itself.
        thread { dao.getAllDevices().forEach { dao.delete(it) } }.join()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val scan = home.dialog<ScanBluetoothDeviceDialog>("scan_bluetooth_devices_dialog")
        val found = scan.requireView().findViewById<RecyclerView>(R.id.rv_scanned_devices)
        waitFor("the device in the scan list") { found.findViewHolderForAdapterPosition(0) != null }
        assertEquals(device.name, found.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_device_name).text)
        found.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.bt_bluetooth_action).performClick()
        // linkState and the device must both report the link as up.
        waitFor("the connection") { linkState == BluetoothState.CONNECTED && device.isLinked }
        // Exactly one address, the device's, shows the connection was stored once.
        waitFor("the device to be remembered") { pairedAddresses() == listOf(device.address) }
    }

    @Test
    fun aReopenedScanDialogTakesNoResultOfTheEarlierScan() {
        val home = startConnectedHome().get()
        home.findViewById<ImageView>(R.id.iv_bluetooth).performClick()
        val first = home.dialog<ScanBluetoothDeviceDialog>("scan_bluetooth_devices_dialog").requireView()
        waitFor("the first scan to end") { first.findViewById<Button>(R.id.bt_scan).isEnabled }
        first.findViewById<ImageView>(R.id.iv_close_dialog).performClick()
        waitFor("the dialog to close") { home.supportFragmentManager.findFragmentByTag("scan_bluetooth_devices_dialog") == null }
        home.findViewById<ImageView>(R.id.iv_bluetooth).performClick()
        val again = home.dialog<ScanBluetoothDeviceDialog>("scan_bluetooth_devices_dialog").requireView()
        // The reopened dialog must start in its scanning state with bt_scan disabled, not in the
        // finished state the first dialog closed in.
        assertEquals(home.getString(R.string.scanning), again.findViewById<TextView>(R.id.tv_scan_status).text.toString())
        assertFalse(again.findViewById<Button>(R.id.bt_scan).isEnabled)
    }

    @Test
    fun switchingDeviceDisconnectsTheFirstAndConnectsTheOther() {
        // A second device with its own name and address; the test expects it at position 0 of the
        // scan list, and stops it in finally even if an assertion fails.
        val other = TwoWinDevice("2WIN-00456", "00:0A:95:9D:68:17").start()
        try {
            val home = startConnectedHome().get()
            home.findViewById<ImageView>(R.id.iv_bluetooth).performClick()
            val scan = home.dialog<ScanBluetoothDeviceDialog>("scan_bluetooth_devices_dialog")
            val found = scan.requireView().findViewById<RecyclerView>(R.id.rv_scanned_devices)
            waitFor("the other device in the scan list") { found.findViewHolderForAdapterPosition(0) != null }
            found.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.bt_bluetooth_action).performClick()
            // Passes only once the new device is linked, the first one is unlinked and the link
            // state is back to connected, within 30000 ms.
            waitFor("the switch", 30000) { other.isLinked && !device.isLinked && linkState == BluetoothState.CONNECTED }
            assertEquals(other.address, BluetoothRepository.connectedDevice?.address)
            // Compared as a set, so the order of the table's rows does not matter.
            waitFor("both devices remembered") { pairedAddresses().toSet() == setOf(device.address, other.address) }
        } finally {
            other.stop()
        }
    }

    @Test
    fun disclaimerIsAcceptedOnlyAfterScrollingAndTicking() {
        AdapticaPreferences.writeDisclaimerStatus(true)
        startConnectedHome()
        waitFor("the disclaimer") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bt_accept) != null }
        val dialog = ShadowDialog.getLatestDialog()
        val accept = dialog.findViewById<Button>(R.id.bt_accept)
        dialog.findViewById<CheckBox>(R.id.cb_disclaimer).isChecked = true
        // Ticking alone leaves accept disabled while the text has not been scrolled to the end.
        assertFalse(accept.isEnabled)
        val scroll = dialog.findViewById<CustomScrollView>(R.id.sv_scroll_disclaimer)
        // Scrolling by the child's full height reaches the bottom, which enables accept since the
        // box is already ticked.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        assertTrue(accept.isEnabled)
        accept.performClick()
        // Acceptance reaches the device as disclaimer version 3 and clears the local flag written
        // at the start.
        waitFor("the acceptance on the device") { device.acceptedDisclaimerVersion == 3 }
        assertFalse(AdapticaPreferences.readDisclaimerStatus())
    }

    @Test
    fun aDisclaimerTooShortToScrollIsAcceptedByTickingAlone() {
        // Text short enough that the scroll view has nothing to scroll, so ticking the box alone
        // enables accept.
        device.disclaimerText = "Screening only."
        AdapticaPreferences.writeDisclaimerStatus(true)
        startConnectedHome()
        waitFor("the disclaimer") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bt_accept) != null }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.cb_disclaimer).isChecked = true
        assertTrue(dialog.findViewById<Button>(R.id.bt_accept).isEnabled)
    }
}
