package it.evviria.adaptica.settings.prersentation.widget

import android.content.Context
import android.util.AttributeSet
import com.example.settings.R

/**
 * A settings row holding a stored text: its title, the text, and a tap to edit it.
 */
class SettingsRowCustomizationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SettingsRowView(context, attrs) {

    fun setupViews(title: String) = setupViews(title, "", context.getString(R.string.tap_to_edit))
}
