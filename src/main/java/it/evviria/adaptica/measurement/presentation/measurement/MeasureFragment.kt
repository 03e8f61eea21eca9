package it.evviria.adaptica.measurement.presentation.measurement

import androidx.lifecycle.ViewModelProviders
import it.evviria.adaptica.baseadaptica.data.MeasureParametersData
import it.evviria.adaptica.baseadaptica.data.MeasureStatusData
import it.evviria.adaptica.baseapp.BaseFragment
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.measurement.R
import kotlinx.android.synthetic.main.fragment_measurement_measure.*

/**
 * The measuring screen of both measurements: runs the measure with measureParameters, shows its
 * progress and calls onMeasureEnded once the device reports it done or failed, or a request fails;
 * the result screen then reads the outcome from the device.
 */
abstract class MeasureFragment : BaseFragment() {

    private lateinit var measureViewModel: MeasureViewModel

    protected abstract val measureParameters: MeasureParametersData

    protected abstract fun onMeasureEnded()

    override fun getLayout(): Int = R.layout.fragment_measurement_measure

    override fun onStartView() {
        measureViewModel = ViewModelProviders.of(this)[MeasureViewModel::class.java]
    }

    override fun onInitView() {
        tv_measure_progress.text = getString(R.string.measuring, 0)
    }

    override fun onInitObservers() {
        measureViewModel.measureStatusLiveData.observe(viewLifecycleOwner, { status ->
            if (status.measureStatus == MeasureStatusData.MEASURE_DONE || status.measureStatus == MeasureStatusData.MEASURE_FAILED) {
                onMeasureEnded()
            } else {
                pb_measure.progress = status.measureProgress
                tv_measure_progress.text = getString(R.string.measuring, status.measureProgress)
            }
        }, { onMeasureEnded() })
        measureViewModel.startMeasure(measureParameters)
    }
}
