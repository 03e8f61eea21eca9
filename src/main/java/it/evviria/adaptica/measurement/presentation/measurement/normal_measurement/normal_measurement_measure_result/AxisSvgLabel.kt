/*
 * Turns a float axis value into the right-eye axis label, stores it in the shared rightAxis holder
 * so the caller can read it too, and returns the view model's SVG string with the %aR placeholder
 * replaced by that label.
 */
package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_measure_result

import it.evviria.adaptica.baseadaptica.data.MeasureResultsData
import it.evviria.adaptica.baseadaptica.data.measure_result_datas.RefractionData
import it.evviria.utils.explicitSign
import it.evviria.utils.toZeroDigit
import kotlin.jvm.internal.Ref

//Imposta l'asse dell'occhio destro e lo sostituisce nell'SVG
internal class AxisSvgLabel(
    private val rightRefraction: RefractionData,
    private val viewModel: NormalMeasurementMeasureResultViewModel,
    private val measurementResult: MeasureResultsData,
    private val rightAxis: Ref.ObjectRef<String>,
) : (Float) -> String {
    override fun invoke(value: Float): String {
        // When refractionCylinder is 1 the axis is turned by 90 and wrapped into 0–180, e.g. 135
        // gives (135+90)%180 = 45; otherwise it is formatted with explicitSign.
        rightAxis.element =
            if(measurementResult.refractionCylinder == 1)
                ((value + 90)%180).toZeroDigit()
            else
                value.toZeroDigit().explicitSign()
        // Zero astigmatism replaces the computed axis with 0°.
        rightAxis.element = if (rightRefraction.astigmatism == 0.0F)
            "0°"
        else
            "${rightAxis.element}°"
        // The holder is non-null here because both assignments above store a string.
        return viewModel.svgString.replace("%aR",rightAxis.element!!)

    }
}
