package it.evviria.adaptica.settings.prersentation.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import com.example.settings.R
import it.evviria.adaptica.baseadaptica.data.enum_data.SettingStatus

/**
 * A settings row: title, value and subtitle, a spinner while its value is loading and, once
 * loaded, a mark telling a good value from a bad one. A tap anywhere on the row runs its click.
 */
open class SettingsRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_settings_row, this, true)
    }

    fun setupViews(title: String, value: String, subtitle: String) {
        findViewById<TextView>(R.id.tv_row_title).text = title
        setValue(value)
        findViewById<TextView>(R.id.tv_row_subtitle).text = subtitle
    }

    fun setValue(value: String) {
        findViewById<TextView>(R.id.tv_row_value).text = value
    }

    fun setOnClick(onClick: View.OnClickListener) = setOnClickListener(onClick)

    /** Hides the last outcome and shows the spinner until onFinishedLoading. */
    fun onStartedLoading() {
        findViewById<ImageView>(R.id.iv_row_status).isVisible = false
        findViewById<ProgressBar>(R.id.pb_row_loading).isVisible = true
    }

    fun onFinishedLoading(settingStatus: SettingStatus) {
        findViewById<ProgressBar>(R.id.pb_row_loading).isVisible = false
        findViewById<ImageView>(R.id.iv_row_status).apply {
            setImageResource(if (settingStatus == SettingStatus.GOOD) R.drawable.ic_correct else R.drawable.ic_error)
            isVisible = true
        }
    }
}
