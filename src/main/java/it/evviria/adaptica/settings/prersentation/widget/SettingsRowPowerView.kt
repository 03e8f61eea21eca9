package it.evviria.adaptica.settings.prersentation.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.example.settings.R

/**
 * The row that powers the device off: a tap and a long press each run their own action.
 */
class SettingsRowPowerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SettingsRowView(context, attrs) {

    /** The action SET_POWER sends to the device. */
    enum class SettingsPower(val value: String) {
        SHUT_DOWN("shutdown")
    }

    init {
        setupViews(context.getString(R.string.power_off), "", context.getString(R.string.power_off_hint))
        findViewById<TextView>(R.id.tv_row_value).isVisible = false
    }

    fun setOnClick(onClick: View.OnClickListener, onLongPressed: View.OnClickListener) {
        setOnClickListener(onClick)
        setOnLongClickListener {
            onLongPressed.onClick(it)
            true
        }
    }
}
