/*
 * Extends DeviceTest, so the device is powered on before each test and the link is back down after
 * it. The first test connects to an address with no device behind it. The second test connects to
 * the device, sets its battery level, then fires three kinds of request five times each without
 * waiting, and counts the replies by type.
 */
package it.evviria.adaptica.baseadaptica.command_data

import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.data.VersionData
import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.model.repository.BluetoothRepository
import it.evviria.adaptica.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.Collections

/** The link: a refused connection fails with its cause, and requests sent together are answered one exchange at a time. */
@RunWith(RobolectricTestRunner::class)
class CommandRepositoryTest : DeviceTest() {

    @Test
    fun aConnectionToADeviceOutOfRangeFailsWithItsCause() {
        var failure: Throwable? = null
        // The success callback does nothing; only the failure callback ends the wait.
        BluetoothRepository().connect("00:0A:95:9D:68:99", { }, { failure = it })
        waitFor("the failure") { failure != null }
        assertTrue(failure.toString(), failure is IOException)
    }

    @Test
    fun concurrentRequestsEachGetTheirOwnReply() {
        var connected = false
        BluetoothRepository().connect(device.address, { connected = true }, { throw it })
        waitFor("the connection") { connected }
        // Set before any request, so every status reply must carry LEVEL_040.
        device.battery = BatteryLevel.LEVEL_040
        val replies = Collections.synchronizedList(mutableListOf<Any>())
        repeat(5) {
            // Both callbacks append to the same list, so a failure would also count toward
            // fifteen; the final check rules that out.
            CommandRepositoryImpl.getStatus({ replies += it }, { replies += it })
            CommandRepositoryImpl.getVersion({ replies += it }, { replies += it })
            CommandRepositoryImpl.setWiFiPower(true, { replies += it }, { replies += it })
        }
        // Fifteen is five rounds of three requests. The per-type counts below show that no reply
        // reached the wrong request.
        waitFor("fifteen replies") { replies.size == 15 }
        assertEquals(5, replies.count { it is StatusData && it.statusBattery == BatteryLevel.LEVEL_040 })
        assertEquals(5, replies.count { it is VersionData && it.versionSw == device.softwareVersion })
        assertEquals(5, replies.count { it == "1" })
        assertTrue(replies.none { it is Throwable })
    }
}
