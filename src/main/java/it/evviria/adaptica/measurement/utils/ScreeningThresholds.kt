package it.evviria.adaptica.measurement.utils

import android.content.res.Resources
import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureResultsData
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.baseadaptica.data.ScreeningTableThreshold
import it.evviria.adaptica.baseadaptica.data.measure_result_datas.RefractionData
import it.evviria.adaptica.measurement.R
import it.evviria.utils.explicitSign
import it.evviria.utils.toOneDigit
import it.evviria.utils.toTwoDigit
import kotlin.math.abs
import kotlin.math.max

/**
 * The screening thresholds of one age range, as res/raw/screening_thresholds.csv lists them: dioptres
 * for hyperopia, myopia, astigmatism and anisometropia, millimetres for anisocoria and gaze.
 * A measure passes a finding when its values stay within the threshold; hyperopia, myopia and
 * astigmatism are judged on every valid eye the measure covers, the other three on the difference
 * between two valid eyes, and a finding without the eyes it needs is not judged (null).
 */
class ScreeningThresholds(
    private val hyperopia: Float,
    private val myopia: Float,
    private val astigmatism: Float,
    private val anisometropia: Float,
    private val anisocoria: Float,
    private val gaze: Float
) {

    fun evaluate(result: MeasureResultsData, measureType: MeasureType): ScreeningTableThreshold {
        val right = result.rightRefraction.takeIf { measureType != MeasureType.LEFT_EYE && it.isValid == true }
        val left = result.leftRefraction.takeIf { measureType != MeasureType.RIGHT_EYE && it.isValid == true }
        val eyes = listOfNotNull(right, left)
        fun judgeEyes(passes: (RefractionData) -> Boolean) = if (eyes.isEmpty()) null else eyes.all(passes)
        fun judgeBoth(passes: (RefractionData, RefractionData) -> Boolean) =
            if (right == null || left == null) null else passes(right, left)

        return ScreeningTableThreshold(
            hyperopia = "> ${hyperopia.toTwoDigit().explicitSign()} D" to judgeEyes { it.sphericalEquivalent <= hyperopia },
            myopia = "< ${myopia.toTwoDigit()} D" to judgeEyes { it.sphericalEquivalent >= myopia },
            astigmatism = "> ${astigmatism.toTwoDigit()} D" to judgeEyes { abs(it.astigmatism) <= astigmatism },
            anisometropia = "> ${anisometropia.toTwoDigit()} D" to judgeBoth { r, l ->
                abs(r.sphericalEquivalent - l.sphericalEquivalent) <= anisometropia
            },
            anisocoria = "> ${anisocoria.toOneDigit()} mm" to judgeBoth { r, l -> abs(r.dimension - l.dimension) <= anisocoria },
            gaze = "> ${gaze.toOneDigit()} mm" to judgeBoth { r, l ->
                max(abs(r.gazeX - l.gazeX), abs(r.gazeY - l.gazeY)) <= gaze
            }
        )
    }

    companion object {
        /** Reads the row of the age range, named as the AgeRange constant in the file's first column. */
        fun forAgeRange(resources: Resources, ageRange: AgeRange): ScreeningThresholds =
            resources.openRawResource(R.raw.screening_thresholds).bufferedReader().useLines { lines ->
                lines.drop(1)
                    .map { line -> line.split(",").map { it.trim() } }
                    .first { it[0] == ageRange.name }
                    .drop(1)
                    .map { it.toFloat() }
                    .let { ScreeningThresholds(it[0], it[1], it[2], it[3], it[4], it[5]) }
            }
    }
}
