/*
 * A dialog lists the languages from a string array resource, marks the one saved in preferences,
 * and lets the user pick another. When a row is tapped, the adapter calls onLanguageSelected,
 * which stores the row index and moves the selected flag in the shared languages list. The confirm
 * button reads that index, saves the matching LanguageConfig at once, and one second later asks
 * LanguageUtils to switch the app language with SettingsActivity as the target. onViewCreated must
 * run before any selection callback, since it fills the lateinit list that the adapter also holds.
 */
package it.evviria.adaptica.settings.prersentation.dialog

import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.example.settings.R

import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.data.enum_data.LanguageConfig
import it.evviria.adaptica.baseadaptica.utils.LanguageUtils
import it.evviria.adaptica.settings.prersentation.SettingsActivity
import it.evviria.adaptica.settings.prersentation.adapters.SwitchLanguageAdapter
import it.evviria.adaptica.settings.prersentation.bean.LanguageSelectBean
import it.evviria.utils.executeAfter

import kotlinx.android.synthetic.main.switch_language_dialog.view.*

import java.util.concurrent.TimeUnit

class SwitchLanguageDialog : DialogFragment(), SwitchLanguageAdapter.LanguageSelectCallback
{
    private var currentLanguage : LanguageSelectBean? = null
    // The adapter receives this same list instance, so flag changes made here are visible to it.
    // It is filled in onViewCreated; reading it earlier throws.
    private lateinit var languages : MutableList<LanguageSelectBean>
    // A value of -1 means no row has been tapped since the dialog opened. The confirm handler
    // matches no branch for -1, so confirming without a tap does nothing, even though the saved
    // language's row shows as selected.
    private var currentSelectPosition = -1

    override fun onResume() {
        // The dialog is sized to three quarters of the display width, with content height. For
        // example, a 1080 px wide display gives a width of (1080 * 0.75).toInt() = 810 px.
        val display = dialog?.window?.windowManager?.defaultDisplay
        val sizePoint = Point()
        display?.getSize(sizePoint)
        dialog?.window?.setLayout(
            (sizePoint.x * 0.75).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        dialog?.window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme and only removes the title.
        setStyle(STYLE_NO_TITLE, 0)
        this.isCancelable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.switch_language_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val languagesTemp = resources.getStringArray(R.array.language)

        // Every entry starts unselected. The preference check below then sets at most one flag.
        languages = languagesTemp.map { LanguageSelectBean(it, false) }.toMutableList()

        // The row whose index equals the saved LanguageConfig ordinal is marked. This assumes the
        // string array and the enum list languages in the same order. If the ordinal is at least
        // the array size, no row is marked.
        for (i in languages.indices)
        {
            val value = AdapticaPreferences.readLanguage().ordinal
            Log.e("Language", "${AdapticaPreferences.readLanguage()} with value: ${value}")
            if(i == value)
            {
                languages[i].selected = true
            }
        }

        // The dialog itself is passed as the callback, so taps on a row reach onLanguageSelected.
        val adapter = SwitchLanguageAdapter(this, languages)
        requireView().rv_language.layoutManager = LinearLayoutManager(requireContext())
        requireView().rv_language.adapter = adapter

        requireView().iv_close_dialog.setOnClickListener {
            dialog?.dismiss()
        }

        requireView().bt_confirm.setOnClickListener {

            Log.d("TAG", "onViewCreated:currentSelectPosition-> $currentSelectPosition")
            // Each position is tied to one LanguageConfig and one locale string. An index outside
            // 0 to 7 matches no branch and does nothing. The host is taken now, since the dialog
            // may be closed before the delayed change runs.
            val host = requireActivity() as AppCompatActivity
            when(currentSelectPosition) {
                0 -> {
                    AdapticaPreferences.writeLanguage(LanguageConfig.ENGLISH)
                    // The preference is written before the delay. If the switch never runs, the
                    // new choice is still stored and is shown as selected the next time the dialog
                    // opens.
                    executeAfter(1, unit = TimeUnit.SECONDS) {
                        LanguageUtils.changeAppLanguage(
                            host,
                            "en",
                            SettingsActivity::class.java
                        )
                    }
                }
                1 -> {
                    AdapticaPreferences.writeLanguage(LanguageConfig.POLSKI)
                    executeAfter(1, unit = TimeUnit.SECONDS) {
                        LanguageUtils.changeAppLanguage(
                            host,
                            "pl",
                            SettingsActivity::class.java
                        )
                    }

                }
                2 -> {
                    AdapticaPreferences.writeLanguage(LanguageConfig.CESKY)
                    executeAfter(1, unit = TimeUnit.SECONDS) {
                        LanguageUtils.changeAppLanguage(
                            host,
                            "cs_rCZ",
                            SettingsActivity::class.java
                        )
                    }
                }
                3 -> {
                    AdapticaPreferences.writeLanguage(LanguageConfig.PORTUGUES)
                    executeAfter(1, unit = TimeUnit.SECONDS) {
                        LanguageUtils.changeAppLanguage(
                            host,
                            "pt",
                            SettingsActivity::class.java
                        )
                    }

                }

                4 -> {
                    AdapticaPreferences.writeLanguage(LanguageConfig.ITALIANO)
                    executeAfter(1, unit = TimeUnit.SECONDS) {
                        LanguageUtils.changeAppLanguage(
                            host,
                            "it",
                            SettingsActivity::class.java
                        )
                    }

                }

                5 -> {
                    AdapticaPreferences.writeLanguage(LanguageConfig.ESPANOL)
                    executeAfter(1, unit = TimeUnit.SECONDS) {
                        LanguageUtils.changeAppLanguage(
                            host,
                            "es",
                            SettingsActivity::class.java
                        )
                    }

                }

                6 -> {
                    AdapticaPreferences.writeLanguage(LanguageConfig.FRANCAIS)
                    executeAfter(1, unit = TimeUnit.SECONDS) {
                        LanguageUtils.changeAppLanguage(
                            host,
                            LanguageUtils.LANGUAGE_FRANCAIS,
                            SettingsActivity::class.java
                        )
                    }

                }

                7 -> {
                    AdapticaPreferences.writeLanguage(LanguageConfig.DEUTSCH)
                    executeAfter(1, unit = TimeUnit.SECONDS) {
                        LanguageUtils.changeAppLanguage(
                            host,
                            LanguageUtils.LANGUAGE_DEUTSCH,
                            SettingsActivity::class.java
                        )
                    }

                }
            }


        }
    }

    // This only forwards to the superclass. No selection is saved or reset on dismiss.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    // The language argument is stored but not read in this class; only the position drives the
    // confirm action.
    override fun onLanguageSelected(language: LanguageSelectBean, position: Int) {
        currentLanguage = language
        currentSelectPosition = position
        // At most one flag stays true. For example, position 2 in an eight-item list leaves only
        // index 2 selected. A position outside the list clears every flag.
        for (i in languages.indices) {
            languages[i].selected = i == position
        }
    }

    companion object {
        /**
         * The instance is created without an arguments bundle. All state comes from preferences
         * and resources in onViewCreated.
         */
        fun newInstance(): SwitchLanguageDialog = SwitchLanguageDialog()
    }
}
