/*
 * Exposes Bluetooth state and internet reachability to observers as read-only LiveData backed by
 * private mutable LiveData. observeBluetoothState and listenConnectionStatus each register a
 * callback that posts every update. Neither stream emits anything until its start method has been
 * called, and the Bluetooth listener is stopped in onCleared.
 */
package it.evviria.adaptica.baseadaptica

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import it.evviria.adaptica.baseadaptica.data.enum_data.BluetoothState

abstract class SystemStatusViewModel : BaseViewModel() {

    var isAIAvailable = false
    var isCRAvailable = false
        protected set
    var isSharedFolderAvailable = false
        protected set

    private val bluetoothStateMutableLiveData = MutableLiveData<BluetoothState>()
    val bluetoothStateLiveData: LiveData<BluetoothState> = bluetoothStateMutableLiveData

    private val _isInternetAvailableLiveData = MutableLiveData<Boolean>()
    val isInternetAvailableLiveData: LiveData<Boolean> = _isInternetAvailableLiveData


    /**
     * Avvia l'ascolto dei cambiamenti sullo stato del Bluetooth notificati dal repository
     * [BluetoothRepository]
     * Ogni volta che lo stato cambia, viene mandato il dato al [bluetoothStateLiveData].
     */
    fun observeBluetoothState() {
        // postValue lets the callback run on any thread, and LiveData delivers the value on the
        // main thread.
        bluetoothRepository.getBluetoothStatus { bluetoothState ->
            bluetoothStateMutableLiveData.postValue(bluetoothState)
        }
    }

    override fun onCleared() {
        super.onCleared()
        bluetoothRepository.stopListeningBluetoothStatus()
    }

    fun listenConnectionStatus() {
        // The first callback posts true and the second posts false, so observers see only the
        // latest reported state.
        BaseAdapticaApplication.instance.listenNetworkStatus({
            _isInternetAvailableLiveData.postValue(true)
        }, { _isInternetAvailableLiveData.postValue(false) })
    }
}
