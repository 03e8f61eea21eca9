/*
 * Base class for the patient data screens. Its host activity must implement
 * CrMeasurementActivityCallback and must also be a MeasurementActivity, because both casts are
 * made. The view model is created and given the callback in onStartView, and the later hooks rely
 * on it being there. onInitObservers wires loading, status and input config before it asks for the
 * status. Subclasses supply goOn and may extend prefill and onStatus.
 */
package it.evviria.adaptica.measurement.presentation.measurement

import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProviders
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import it.evviria.adaptica.baseapp.BaseFragment
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.measurement.R
import it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.CrMeasurementActivityCallback
import it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.cr_measurement_patient_data.CrMeasurementPatientDataViewModel
import kotlinx.android.synthetic.main.fragment_measurement_patient_data.*
import unnamed.ToastUtils

/**
 * The patient data screen both measurements start from: asks the device's status on entry and
 * shows it in the status bar, loads until the first reply, prefills name and date of birth from the
 * activity's last input config, then hands them to goOn.
 */
abstract class PatientDataFragment : BaseFragment() {

    /**
     * lateinit: reading it before onStartView throws.
     */
    private lateinit var patientDataViewModel: CrMeasurementPatientDataViewModel

    protected val activityCallback: CrMeasurementActivityCallback
        get() = activity as CrMeasurementActivityCallback

    protected abstract fun goOn(patientName: String, patientDateOfBirth: String)

    override fun getLayout(): Int = R.layout.fragment_measurement_patient_data

    override fun onStartView() {
        patientDataViewModel = ViewModelProviders.of(this)[CrMeasurementPatientDataViewModel::class.java]
        patientDataViewModel.measurementActivityCallback = activityCallback
    }

    override fun onInitView() {
        (activity as MeasurementActivity).getLastReadInputConfig()?.let { prefill(it) }
        bt_start.setOnClickListener {
            // The raw field texts are passed on unchecked, so they may be empty.
            goOn(et_patient_name.text.toString(), et_patient_date_of_birth.text.toString())
        }
    }

    override fun onInitObservers() {
        // The button stays disabled while loading, so goOn cannot run during a pending request.
        patientDataViewModel.loadingLiveData.observe(viewLifecycleOwner, { isLoading ->
            pb_loading.isVisible = isLoading
            bt_start.isEnabled = !isLoading
        }, { })
        // A status failure only shows a toast; the screen stays usable once loading ends.
        patientDataViewModel.statusLiveData.observe(viewLifecycleOwner, ::onStatus) {
            ToastUtils.show(activity, getString(R.string.connection_failed), Toast.LENGTH_SHORT)
        }
        patientDataViewModel.inputConfigLiveData.observe(viewLifecycleOwner, ::prefill) { }
        // The status request is made only after all three observers are registered.
        patientDataViewModel.getStatus()
    }

    protected open fun prefill(inputConfig: InputConfigDTO) {
        // A null field leaves whatever text is already there.
        inputConfig.patientName?.let { et_patient_name.setText(it) }
        inputConfig.patientDateOfBirth?.let { et_patient_date_of_birth.setText(it) }
    }

    protected open fun onStatus(status: StatusData) {
        // The status only feeds the activity's status bar here; the 2WIN screen extends this.
        activityCallback.onSystemStatusChanged(status.statusWifi, status.statusBattery, status.statusInstalledPackages)
    }
}
