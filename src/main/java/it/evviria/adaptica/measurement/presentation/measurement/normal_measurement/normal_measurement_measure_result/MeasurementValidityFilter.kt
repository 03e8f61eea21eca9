package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_measure_result

import it.evviria.adaptica.baseadaptica.data.MeasureResultsData
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.baseadaptica.data.measure_result_datas.RefractionData
import kotlin.jvm.internal.Ref

//Filtro la validità della misurazione dell'occhio destro
internal class MeasurementValidityFilter(
    private val rightRefraction: RefractionData,
    private val viewModel: NormalMeasurementMeasureResultViewModel,
    private val leftDimension: Ref.ObjectRef<*>,
    private val leftAstigmatism: Ref.ObjectRef<*>,
    private val measurementResult: MeasureResultsData,
    private val leftAxis: Ref.ObjectRef<*>,
    private val leftReliability: Ref.ObjectRef<*>,
    private val leftSphere: Ref.ObjectRef<*>,
    private val leftSphericalEquivalent: Ref.ObjectRef<*>,
    private val leftIsHighDiopters: Ref.BooleanRef,
    private val leftGazeX: Ref.ObjectRef<*>,
    private val leftGazeY: Ref.ObjectRef<*>,
    private val rightDimension: Ref.ObjectRef<*>,
    private val rightAstigmatism: Ref.ObjectRef<*>,
    private val rightAxis: Ref.ObjectRef<String>,
    private val rightReliability: Ref.ObjectRef<*>,
    private val rightSphere: Ref.ObjectRef<*>,
    private val rightSphericalEquivalent: Ref.ObjectRef<*>,
    private val rightIsHighDiopters: Ref.BooleanRef,
    private val rightGazeX: Ref.ObjectRef<*>,
    private val rightGazeY: Ref.ObjectRef<*>,
    private val pupilsDistance: Ref.ObjectRef<*>,
    private val leftGazePoints: List<*>,
    private val rightGazePoints: List<*>,

    ): (Float) -> Boolean{
    /**
     * -1000f short-circuits to false before isValid is read, so a null isValid throws only for
     * other values. A LEFT_EYE measure type makes every value invalid.
     */
    override fun invoke(value: Float): Boolean {
        return(value != -1000f && rightRefraction.isValid!!) && viewModel.measureType != MeasureType.LEFT_EYE
    }

}
