package it.evviria.adaptica.baseadaptica.model.repository

import it.evviria.adaptica.baseadaptica.storage.db.dao.DevicesAssociatedDao
import it.evviria.adaptica.baseadaptica.storage.db.entity.DevicesAssociated

/**
 * The paired devices table; every call touches the database, so callers stay off the main thread.
 */
class DeviceRepository(private val devicesDao: DevicesAssociatedDao) {

    fun getLastDevicePaired(): DevicesAssociated? = devicesDao.getLastDevice()

    fun getAllPairedDevices(): List<DevicesAssociated>? = devicesDao.getAllDevices()

    fun insertNewPairedDevice(device: DevicesAssociated) = devicesDao.insert(device)

    fun updatePairedDevice(device: DevicesAssociated) = devicesDao.update(device)

    fun removeDevicesFromPairedDevicesList(device: DevicesAssociated) = devicesDao.delete(device)
}
