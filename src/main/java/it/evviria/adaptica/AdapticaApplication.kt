package it.evviria.adaptica

import it.evviria.adaptica.baseadaptica.BaseAdapticaApplication
import it.evviria.adaptica.baseadaptica.bluetooth.BluetoothSerialManager

/**
 * The application: the base sets up preferences and the REST clients; here the Bluetooth serial
 * link is configured and its disconnection broadcasts followed.
 */
class AdapticaApplication : BaseAdapticaApplication() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        BluetoothSerialManager.getInstance().apply {
            configureBluetoothSerialManager(this@AdapticaApplication)
            onBluetoothObserver()
        }
    }

    companion object {
        lateinit var instance: AdapticaApplication
            private set
    }
}
