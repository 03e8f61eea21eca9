/*
 * Extends the shared patient data screen with the 2WIN options. It shows the options block, fills
 * the age range and measure type spinners, and picks the age range while the date of birth is
 * typed, all before the base wiring runs. A status reply shows the CR checkbox only when
 * CR_PACKAGE is among the installed packages. goOn routes to the CR app when that box is visible
 * and ticked. Otherwise it goes to the 2WIN measure, with the spinner positions turned into enum
 * values.
 */
package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_patient_data

import android.widget.ArrayAdapter
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.dateOfBirthCalc
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import it.evviria.adaptica.measurement.R
import it.evviria.adaptica.measurement.presentation.measurement.PatientDataFragment
import it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.NormalMeasurementActivityCallback
import kotlinx.android.synthetic.main.fragment_measurement_patient_data.*
import java.util.Calendar

/**
 * The 2WIN patient data: besides name and date of birth, the age range (chosen from a date of birth
 * written yyyy/mm/dd, or by hand) and the measure type. When the device has the CR package, the CR
 * measure can be chosen instead.
 */
class NormalMeasurementPatientDataFragment : PatientDataFragment() {

    companion object {
        fun newInstance() = NormalMeasurementPatientDataFragment()

        private const val CR_PACKAGE = 6
    }

    override fun onInitView() {
        ll_normal_options.isVisible = true
        // The spinner items follow AgeRange.values() order, so a position maps straight back to an
        // enum value.
        sp_age_range.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, AgeRange.values().map { it.range }
        )
        sp_measure_type.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.measure_types)
        )
        // Typing and prefilling both trigger this. Prefill then sets the config's own age range
        // afterwards.
        et_patient_date_of_birth.doAfterTextChanged { selectAgeRange(it.toString()) }
        // Called last, so the adapters and the date listener are in place before the base prefill
        // sets text and selections.
        super.onInitView()
    }

    private fun selectAgeRange(dateOfBirth: String) {
        // For example, "2019/ 05/12" becomes ["2019", "05", "12"], giving year 2019 and month 5.
        // The day must be present but is not read.
        val parts = dateOfBirth.replace(" ", "").split("/")
        val year = parts[0].toIntOrNull()
        val month = parts.getOrNull(1)?.toIntOrNull()
        // Fewer than three parts, an empty string or non-numeric year or month leave the selection
        // unchanged.
        if (parts.size >= 3 && year != null && month != null) {
            val now = Calendar.getInstance()
            // Calendar.MONTH counts from zero, hence the +1. dateOfBirthCalc's result is used
            // directly as the spinner position.
            sp_age_range.setSelection(
                dateOfBirthCalc(year, month, Triple(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)))
            )
        }
    }

    override fun prefill(inputConfig: InputConfigDTO) {
        super.prefill(inputConfig)
        // Set after super.prefill, so the config's positions win over the age range derived from
        // the date.
        inputConfig.ageRange?.let { sp_age_range.setSelection(it) }
        inputConfig.measureType?.let { sp_measure_type.setSelection(it) }
    }

    override fun onStatus(status: StatusData) {
        super.onStatus(status)
        // Also hides the box again if a later status lacks the package.
        cb_cr.isVisible = status.statusInstalledPackages.contains(CR_PACKAGE)
    }

    override fun goOn(patientName: String, patientDateOfBirth: String) {
        val callback = activity as NormalMeasurementActivityCallback
        // A ticked box that is hidden is ignored.
        if (cb_cr.isVisible && cb_cr.isChecked) {
            callback.goToCrApp(patientName, patientDateOfBirth)
        } else {
            // Both positions index the enums in the same order the spinner adapters were built
            // from.
            callback.goToNormalMeasurementMeasure(
                AgeRange.values()[sp_age_range.selectedItemPosition],
                MeasureType.values()[sp_measure_type.selectedItemPosition],
                patientName,
                patientDateOfBirth
            )
        }
    }
}
