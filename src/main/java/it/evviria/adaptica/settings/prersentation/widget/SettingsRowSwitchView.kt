/*
 * Wraps a SwitchCompat inflated from view_settings_row_switch in a horizontal row. The stored
 * onChangeListener is the only hook for the user's toggles, and setValue takes it off and puts it
 * back around each programmatic change. Loading and refreshing drive two separate spinners, so
 * both states can show at once. If setValue runs before setOnChangeListener, it reattaches null.
 */
package it.evviria.adaptica.settings.prersentation.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.example.settings.R

/**
 * A settings row with a switch. Only the user's toggles reach the change listener; setValue moves
 * the switch silently. The switch gives way to a spinner while loading, and a small spinner shows
 * while the row's click is refreshing.
 */
class SettingsRowSwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Kept so that setValue can restore the same listener after muting it. It stays null until
     * setOnChangeListener runs.
     */
    private var onChangeListener: CompoundButton.OnCheckedChangeListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_settings_row_switch, this, true)
    }

    /**
     * A getter, so it looks the inflated child up again on every access rather than holding a
     * reference.
     */
    private val switch get() = findViewById<SwitchCompat>(R.id.sw_row)

    fun setOnChangeListener(onChange: (Boolean) -> Unit) {
        onChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
        switch.setOnCheckedChangeListener(onChangeListener)
    }

    fun setOnClick(onClick: View.OnClickListener) = setOnClickListener(onClick)

    fun setValue(checked: Boolean) {
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = checked
        switch.setOnCheckedChangeListener(onChangeListener)
    }

    fun isChecked(): Boolean = switch.isChecked

    fun onStartedLoading() {
        // isInvisible keeps the switch's space in the layout, so the row does not shift while the
        // spinner shows in its place.
        switch.isInvisible = true
        findViewById<ProgressBar>(R.id.pb_row_loading).isVisible = true
    }

    fun onFinishedLoading() {
        findViewById<ProgressBar>(R.id.pb_row_loading).isVisible = false
        switch.isInvisible = false
    }

    fun onStartedRefreshing() {
        findViewById<ProgressBar>(R.id.pb_row_refreshing).isVisible = true
    }

    fun onFinishedRefreshing() {
        findViewById<ProgressBar>(R.id.pb_row_refreshing).isVisible = false
    }
}
