package it.evviria.adaptica.baseadaptica

import androidx.lifecycle.ViewModel
import it.evviria.adaptica.baseadaptica.command_data.CommandRepository
import it.evviria.adaptica.baseadaptica.command_data.CommandRepositoryImpl
import it.evviria.adaptica.baseadaptica.model.repository.BluetoothRepository

/**
 * Base of the view models that talk to the device: commands go through commandRepository, the
 * link itself through bluetoothRepository.
 */
abstract class BaseViewModel : ViewModel() {

    val commandRepository: CommandRepository = CommandRepositoryImpl

    val bluetoothRepository = BluetoothRepository()

    /** Waits for the exchange in progress, if any, to end (the manager's lock); its reply is still handed on. */
    fun stopListening() = commandRepository.stopListening()
}
