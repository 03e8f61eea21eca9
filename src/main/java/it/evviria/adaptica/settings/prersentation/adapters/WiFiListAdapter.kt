/*
 * RecyclerView adapter over a list of WiFiDataModel. setWiFiList replaces the networks, and
 * setCurrentWiFiConnection replaces the connected name. Both redraw every row with
 * notifyDataSetChanged. Each bind shows the name and strength label, and shows the mark when the
 * name matches the connected name.
 */
package it.evviria.adaptica.settings.prersentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.example.settings.R
import it.evviria.adaptica.baseadaptica.data.WiFiStatusData
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseadaptica.model.data.WiFiDataModel

/**
 * The networks of the device's scan: name, strength and a mark on the one the device is
 * connected to. A tap hands the network to onConnectionClicked.
 */
class WiFiListAdapter(private val onConnectionClicked: OnConnectionClicked) :
    RecyclerView.Adapter<WiFiListAdapter.WiFiHolder>() {

    interface OnConnectionClicked {
        fun onConnectionClicked(wifi: WiFiDataModel)
    }

    class WiFiHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_wi_fi_name)
        val strength: TextView = itemView.findViewById(R.id.tv_wi_fi_strength)
        val connected: TextView = itemView.findViewById(R.id.tv_wi_fi_connected)
    }

    private var wifiList: List<WiFiDataModel> = listOf()
    /**
     * Null unless the last status said WIFI_CONNECTED, and then no row is marked.
     */
    private var connectedName: String? = null

    fun setWiFiList(wifiList: List<WiFiDataModel>) {
        this.wifiList = wifiList
        notifyDataSetChanged()
    }

    fun setCurrentWiFiConnection(wifiStatusData: WiFiStatusData) {
        // A status of WIFI_CONNECTED with a given wifiName keeps that name. Any other status
        // yields null, whatever name it carries.
        connectedName = wifiStatusData.wifiName.takeIf { wifiStatusData.statusWifi == WiFiStatus.WIFI_CONNECTED }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        WiFiHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_wi_fi, parent, false))

    override fun onBindViewHolder(holder: WiFiHolder, position: Int) {
        val wifi = wifiList[position]
        holder.name.text = wifi.name
        holder.strength.setText(wifi.strength.stringId)
        // Matched by name only, so two networks with the same name would both show the mark.
        holder.connected.isVisible = wifi.name == connectedName
        // Set on every bind, replacing the listener of a recycled row, so a tap passes the network
        // currently shown there.
        holder.itemView.setOnClickListener { onConnectionClicked.onConnectionClicked(wifi) }
    }

    override fun getItemCount(): Int = wifiList.size
}
