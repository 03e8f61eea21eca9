package it.evviria.adaptica

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import it.evviria.adaptica.baseadaptica.bluetooth.BluetoothSerialManager
import it.evviria.adaptica.baseadaptica.data.enum_data.BluetoothState
import it.evviria.adaptica.baseadaptica.storage.db.AdapticaRoomDatabase
import it.evviria.adaptica.baseadaptica.storage.db.entity.DevicesAssociated
import it.evviria.adaptica.presentation.views.home.HomeActivity
import it.evviria.adaptica.standin.TwoWinDevice
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Runs the main looper until the condition holds, letting the app's and the device's threads work;
 * the looper's clock follows the real one, so the app's delayed posts come due.
 */
fun waitFor(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The dialog shown under the tag, once it is showing. */
fun <T : DialogFragment> AppCompatActivity.dialog(tag: String): T {
    waitFor("dialog $tag") { (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
    @Suppress("UNCHECKED_CAST")
    return supportFragmentManager.findFragmentByTag(tag) as T
}

val linkState: BluetoothState? get() = BluetoothSerialManager.getInstance().getBluetoothState().value

/**
 * Tests against the stand-in 2WIN: it is powered on before each test and off after, and the
 * app's (process-wide) link is back to DISCONNECTED before the next test.
 */
abstract class DeviceTest {

    lateinit var device: TwoWinDevice

    @Before
    fun powerOnDevice() {
        // FileProvider caches its roots statically, while Robolectric gives each test its own storage
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        device = TwoWinDevice().start()
    }

    @After
    fun powerOffDevice() {
        device.stop()
        waitFor("the link to drop") { linkState == null || linkState == BluetoothState.DISCONNECTED }
    }

    /** Home as the app reaches it with the device paired before: it reconnects and asks the status. */
    fun startConnectedHome(): ActivityController<HomeActivity> {
        val dao = AdapticaRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).devicesDao()
        thread {
            if (dao.getAllDevices().none { it.macAddress == device.address })
                dao.insert(DevicesAssociated(name = device.name, macAddress = device.address, lastConnection = System.currentTimeMillis()))
        }.join()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor("the connection") { linkState == BluetoothState.CONNECTED && device.isLinked }
        // the reconnection dialog closes itself two seconds after connecting
        waitFor("the reconnection dialog to close") { home.get().supportFragmentManager.findFragmentByTag("connect_to_bluetooth_devices_dialog") == null }
        return home
    }
}
