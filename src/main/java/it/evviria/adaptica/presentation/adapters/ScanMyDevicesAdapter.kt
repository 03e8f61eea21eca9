/*
 * Shows a RecyclerView list of Bluetooth devices keyed by MAC address, where each row offers
 * either a connect or a disconnect button. The adapter owns the list. addDevice and removeDevice
 * edit it by MAC and then redraw every row, and onBindViewHolder gives each row its device plus
 * the shared callback. A row's connect button hides itself and shows a spinner until the callback
 * reports a result. The row then shows the button that fits the new state.
 */
package it.evviria.adaptica.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.data.BluetoothDeviceDTO

class ScanMyDevicesAdapter(private val scanDeviceCallback: ScanMyDeviceCallback) :
    RecyclerView.Adapter<ScanMyDevicesAdapter.ScanMyHolder>() {

    private var devices = mutableListOf<BluetoothDeviceDTO>()

    /**
     * Returns the live list itself. cleanAll swaps in a new list, so a reference taken earlier
     * keeps the old entries.
     */
    fun getDevices() = devices

    interface ScanMyDeviceCallback {
        fun onConnectToMyDeviceClicked(
            bluetoothDeviceDTO: BluetoothDeviceDTO,
            connectionResult: (success: Boolean) -> Unit
        )

        fun onDisconnectClicked(bluetoothDeviceDTO: BluetoothDeviceDTO)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanMyHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ScanMyHolder(inflater, parent)
    }

    override fun getItemCount() = devices.size

    override fun onBindViewHolder(holder: ScanMyHolder, position: Int) {
        holder.bind(devices[position], scanDeviceCallback)
    }

    fun addDevice(bluetoothDeviceDTO: BluetoothDeviceDTO) {
        // Matching on MAC means a repeated scan result replaces its row instead of adding a
        // duplicate. For example, a second result for the same MAC with isConnected true updates
        // that row in place.
        val index = devices.indexOfLast { it.macAddress == bluetoothDeviceDTO.macAddress }
        if (index != -1) {
            devices[index] = bluetoothDeviceDTO
        } else {
            devices.add(bluetoothDeviceDTO)
        }
        notifyDataSetChanged()
    }


    fun removeDevice(bluetoothDeviceDTO: BluetoothDeviceDTO) {
        // An unknown MAC removes nothing, but every row is still redrawn.
        val index = devices.indexOfLast { it.macAddress == bluetoothDeviceDTO.macAddress }
        if (index != -1) {
            devices.removeAt(index)
        }
        notifyDataSetChanged()
    }

    fun cleanAll() {
        devices = mutableListOf()
        notifyDataSetChanged()
    }


    class ScanMyHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_scan_my_devices, parent, false)) {

        fun bind(
            bluetoothDeviceDTO: BluetoothDeviceDTO,
            scanDeviceCallback: ScanMyDeviceCallback
        ) {
            itemView.findViewById<TextView>(R.id.tv_device_name).text = bluetoothDeviceDTO.name
            // A connected device gets the disconnect button and an unconnected one gets the
            // connect button.
            showConnectButton(!bluetoothDeviceDTO.isConnected)

            itemView.findViewById<Button>(R.id.bt_bluetooth_action).setOnClickListener {
                it.visibility = View.INVISIBLE
                itemView.findViewById<ProgressBar>(R.id.pb_bluetooth_action).visibility =
                    View.VISIBLE

                // The lambda can run later. It restores the button, hides the spinner, and shows
                // disconnect only when connected is true.
                scanDeviceCallback.onConnectToMyDeviceClicked(bluetoothDeviceDTO) { connected ->
                    it.visibility = View.VISIBLE
                    itemView.findViewById<ProgressBar>(R.id.pb_bluetooth_action).visibility =
                        View.GONE

                    showConnectButton(!connected)
                }
            }
            itemView.findViewById<Button>(R.id.bt_disconnect_device).setOnClickListener {
                scanDeviceCallback.onDisconnectClicked(bluetoothDeviceDTO)
            }

        }

        /**
         * True shows connect and hides disconnect, false does the opposite, so exactly one of the
         * two is visible.
         */
        internal fun showConnectButton(isConnect: Boolean) {
            itemView.findViewById<Button>(R.id.bt_bluetooth_action).visibility =
                if (isConnect) View.VISIBLE else View.GONE
            itemView.findViewById<Button>(R.id.bt_disconnect_device).visibility =
                if (isConnect) View.GONE else View.VISIBLE
        }
    }


}
