/*
 * Checks DeviceRepository over an in-memory Room database. The newest lastConnection decides which
 * device counts as last paired and sets the order of the full list. An update of lastConnection
 * re-ranks the list without adding a row, and removal drops a single row. Main-thread queries are
 * allowed so every repository call runs synchronously inside the test.
 */
package it.evviria.adaptica.baseadaptica.storage

import androidx.room.Room
import it.evviria.adaptica.baseadaptica.model.repository.DeviceRepository
import it.evviria.adaptica.baseadaptica.storage.db.AdapticaRoomDatabase
import it.evviria.adaptica.baseadaptica.storage.db.entity.DevicesAssociated
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The paired devices table: newest first, update and removal. */
@RunWith(RobolectricTestRunner::class)
class PairedDevicesTest {

    @Test
    fun lastPairedIsTheNewestAndUpdatesReorder() {
        // Built in memory, so each run starts with an empty table and the app's database file is
        // never touched.
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AdapticaRoomDatabase::class.java)
            .allowMainThreadQueries().build()
        val repository = DeviceRepository(db.devicesDao())
        assertNull(repository.getLastDevicePaired())

        repository.insertNewPairedDevice(DevicesAssociated(name = "2WIN-A", macAddress = "00:00:00:00:00:0A", lastConnection = 100))
        repository.insertNewPairedDevice(DevicesAssociated(name = "2WIN-B", macAddress = "00:00:00:00:00:0B", lastConnection = 200))
        assertEquals("2WIN-B", repository.getLastDevicePaired()!!.name)
        assertEquals(listOf("2WIN-B", "2WIN-A"), repository.getAllPairedDevices()!!.map { it.name })

        val a = repository.getAllPairedDevices()!!.first { it.name == "2WIN-A" }
        // Raising A's lastConnection from 100 to 300, above B's 200, must move A to the front
        // while the count stays at 2.
        repository.updatePairedDevice(a.copy(lastConnection = 300))
        assertEquals("2WIN-A", repository.getLastDevicePaired()!!.name)
        assertEquals(2, repository.getAllPairedDevices()!!.size)

        repository.removeDevicesFromPairedDevicesList(a)
        assertEquals(listOf("2WIN-B"), repository.getAllPairedDevices()!!.map { it.name })
        db.close()
    }
}
