package it.evviria.adaptica.measurement.utils

import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureResultsData
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.baseadaptica.data.ScreeningTableThreshold
import it.evviria.adaptica.baseadaptica.data.measure_result_datas.RefractionData
import it.evviria.adaptica.baseadaptica.dateOfBirthCalc
import it.evviria.adaptica.baseadaptica.extractResultAsString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The age range of a date of birth, the screening rules of its thresholds, and the flags a saved measure keeps of them. */
@RunWith(RobolectricTestRunner::class)
class ScreeningThresholdsTest {

    private fun eye(se: Float = 0f, cylinder: Float = 0f, pupil: Float = 4f, gazeX: Float = 0f, valid: Boolean = true) =
        RefractionData(astigmatism = cylinder, sphericalEquivalent = se, dimension = pupil, gazeX = gazeX, isValid = valid)

    private fun judge(right: RefractionData, left: RefractionData, type: MeasureType = MeasureType.BINOCULAR, range: AgeRange = AgeRange.RANGE_2) =
        ScreeningThresholds.forAgeRange(RuntimeEnvironment.getApplication().resources, range)
            .evaluate(MeasureResultsData(rightRefraction = right, leftRefraction = left), type)

    private fun ScreeningTableThreshold.outcomes() = listOf(hyperopia, myopia, astigmatism, anisometropia, anisocoria, gaze).map { it?.second }

    @Test
    fun eachFindingPassesUpToTheThresholdOfItsAgeRange() {
        // 4 - 15 years: hyperopia +3.50, myopia -1.50, astigmatism 1.50, anisometropia 1.50 D, anisocoria 1.0, gaze 0.5 mm
        val atThresholds = judge(eye(se = 3.5f, cylinder = -1.5f), eye(se = 2f, cylinder = 1.5f, pupil = 5f, gazeX = 0.5f))
        assertEquals("111111", atThresholds.extractResultAsString())
        assertEquals("> +3.50 D", atThresholds.hyperopia!!.first)
        val beyond = judge(eye(se = 3.75f, cylinder = -1.75f), eye(se = -1.75f, pupil = 5.25f, gazeX = 0.75f))
        assertEquals("000000", beyond.extractResultAsString())
        // under 2.5 years hyperopia is referred only past +4.50
        assertEquals(true, judge(eye(se = 4.5f), eye(se = 4.5f), range = AgeRange.RANGE_0).hyperopia!!.second)
    }

    @Test
    fun theAgeRangeFollowsTheMonthsSinceBirth() {
        // four years to the month, and fifteen years and ten months
        assertEquals(AgeRange.RANGE_1.ordinal, dateOfBirthCalc(2022, 5, Triple(2026, 5, 1)))
        assertEquals(AgeRange.RANGE_3.ordinal, dateOfBirthCalc(2011, 2, Triple(2026, 12, 1)))
    }

    @Test
    fun findingsAreJudgedOnlyOnTheValidEyesTheMeasureCovers() {
        // a right-eye measure ignores the left eye and cannot compare the eyes
        assertEquals(listOf(true, true, true, null, null, null), judge(eye(), eye(se = 9f), MeasureType.RIGHT_EYE).outcomes())
        assertEquals(listOf(false, true, true, null, null, null), judge(eye(valid = false), eye(se = 9f)).outcomes())
        // a finding that is not judged is not saved as passed
        assertEquals("000000", judge(eye(valid = false), eye(valid = false)).extractResultAsString())
    }
}
