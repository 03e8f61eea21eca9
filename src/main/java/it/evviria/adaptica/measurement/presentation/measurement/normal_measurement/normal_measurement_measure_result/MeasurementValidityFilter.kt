/*
 * Decides whether a right-eye value counts as valid: it must differ from NOT_MEASURED, the
 * refraction must be flagged valid, and the measurement type must not be LEFT_EYE.
 */
package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_measure_result

import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.baseadaptica.data.measure_result_datas.RefractionData

//Filtro la validità della misurazione dell'occhio destro
internal class MeasurementValidityFilter(
    private val rightRefraction: RefractionData,
    private val viewModel: NormalMeasurementMeasureResultViewModel,
    ): (Float) -> Boolean{
    override fun invoke(value: Float): Boolean {
        // isValid is forced non-null, but it is read only when the value is not NOT_MEASURED.
        return(value != NormalMeasurementMeasureResultViewModel.NOT_MEASURED && rightRefraction.isValid!!) && viewModel.measureType != MeasureType.LEFT_EYE
    }

}
