/*
 * Holds the result state across view recreation. Screens set ageRange, measureType and the patient
 * fields, then request once. onMeasurementResult formats each eye through EyeValues and ROWS,
 * fills svgString, judges thresholds only when ageRange is set, saves the Measure with a text
 * report and posts the result. Result and picture can arrive in either order: measureId and
 * measureImage are set under the instance lock, and saveImageWhenReady acts only once both exist.
 * sendPupils calls the AI service on the io scheduler, and onCleared disposes it.
 */
package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_measure_result

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import it.evviria.adaptica.baseadaptica.BaseAdapticaApplication
import it.evviria.adaptica.baseadaptica.BaseViewModel
import it.evviria.adaptica.baseadaptica.cloud.AccessTokenInterceptor
import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureImage
import it.evviria.adaptica.baseadaptica.data.MeasureResultsData
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.baseadaptica.data.ScreeningTableThreshold
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.data.measure_result_datas.RefractionData
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import it.evviria.adaptica.baseadaptica.error_data.ErrorEnumData
import it.evviria.adaptica.baseadaptica.extractResultAsString
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure
import it.evviria.adaptica.measurement.R
import it.evviria.adaptica.measurement.data.endpoint.MeasurementEndpoint
import it.evviria.adaptica.measurement.domain.PupilsResponse
import it.evviria.adaptica.measurement.utils.MeasureStorage
import it.evviria.adaptica.measurement.utils.ScreeningThresholds
import it.evviria.utils.explicitSign
import it.evviria.utils.safeDispose
import it.evviria.utils.toOneDigit
import it.evviria.utils.toTwoDigit
import it.evviria.utils.toZeroDigit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The result screen's state. It asks the device for status, result and image
 * (MeasResultStatusRequest), or for a CR result; then fills the result drawing, judges the
 * screening thresholds of the age range, saves the measure with its report and its image, and sends
 * the pupils to the AI service when asked. An ageRange of null marks a CR measure.
 */
class NormalMeasurementMeasureResultViewModel : BaseViewModel() {

    /**
     * When null, the measure is saved with age range -1 and no screening, and the report reads CR
     * mode.
     */
    var ageRange: AgeRange? = null
    /**
     * Its ordinal is saved and also indexes R.array.measure_types. RIGHT_EYE hides every left
     * value.
     */
    var measureType: MeasureType = MeasureType.BINOCULAR
    /**
     * If blank, the report falls back to the input config's name; the date of birth works the same
     * way.
     */
    var patientName: String = ""
    var patientDateOfBirth: String = ""
    /**
     * The CR request passes this as the input config for that fallback.
     */
    var lastReadInputConfig: InputConfigDTO? = null

    var isCrAvailable = false
    var isAIAvailable = false

    /** The code of the last measure error shown, so that a redelivered error is not shown again. */
    var examErrorCode = ErrorEnumData.NO_ERROR.errorDataValue

    /** The result drawing, an SVG whose %<value><R|L> placeholders take each eye's values. */
    var svgString: String = SVG_TEMPLATE
        /**
         * Replaced only by onMeasurementResult; it starts as the bare template with its
         * placeholders.
         */
        private set

    //region Status
    internal val statusMutableLiveData = MutableLiveData<Result<StatusData>>()
    val statusLiveData: LiveData<Result<StatusData>>
        get() = statusMutableLiveData
    //endregion

    //region Result
    internal val measureResultMutableLiveData = MutableLiveData<Result<MeasurementResult>>()
    val measureResultLiveData: LiveData<Result<MeasurementResult>>
        get() = measureResultMutableLiveData
    //endregion

    //region Image: the measure number and its picture, once both are in and the picture is saved
    private val imageMutableLiveData = MutableLiveData<Pair<Long, MeasureImage>>()
    val imageLiveData: LiveData<Pair<Long, MeasureImage>>
        get() = imageMutableLiveData
    //endregion

    //region Pupils
    private val pupilsMutableLiveData = MutableLiveData<Result<PupilsResponse>>()
    val pupilsLiveData: LiveData<Result<PupilsResponse>>
        get() = pupilsMutableLiveData
    //endregion

    private var isRequested = false
    /**
     * Stays null until a result has been saved, which keeps the picture waiting.
     */
    private var measureId: Long? = null
    private var measureImage: MeasureImage? = null
    /**
     * Never reset to null, so each view model sends at most one pupils request.
     */
    private var pupilsDisposable: Disposable? = null

    override fun onCleared() {
        super.onCleared()
        // Disposing stops the pending AI reply from posting after the view model is gone.
        pupilsDisposable.safeDispose()
    }

    /** Only the first call asks the device; the screen calls it again when its view is recreated. */
    fun requestMeasurementResult() {
        // Never reset, so the same view model reuses the values already posted.
        if (isRequested) return
        isRequested = true
        MeasResultStatusRequest(this)
    }

    fun requestCrMeasurementResult() {
        if (isRequested) return
        isRequested = true
        // The CR result uses the activity's last input config for the name fallback. Any error
        // becomes a failure whose message is UNKNOWN's code as text. The raw JSON is ignored.
        commandRepository.getCrMeasResult(
            onResponse = { onMeasurementResult(it, lastReadInputConfig) },
            onError = {
                measureResultMutableLiveData.postValue(Result.failure(Throwable(ErrorEnumData.UNKNOWN.errorDataValue.toString())))
            },
            onResponseJson = { }
        )
    }

    /**
     * Both eyes start as all "-". Each value is replaced only when its show predicate accepts it.
     * The axis cells are filled apart from fill.
     */
    fun onMeasurementResult(measurementResult: MeasureResultsData, inputConfig: InputConfigDTO?) {
        val rightRefraction = measurementResult.rightRefraction
        val leftRefraction = measurementResult.leftRefraction
        val right = EyeValues()
        val left = EyeValues()
        // A pupils distance of -1000 shows "-". Any other value uses one decimal.
        val pupilsDistance = measurementResult.pupilsDistance.let { if (it == NOT_MEASURED) "-" else it.toOneDigit() }
        // Used as the right eye's show predicate, in the same role isLeftShown has for the left.
        val isRightShown = MeasurementValidityFilter(rightRefraction, this)
        // Called only at the end, once the template is filled. Its return value then replaces
        // svgString entirely.
        val rightAxisLabel = AxisSvgLabel(rightRefraction, this, measurementResult, right.axis)
        // A left value shows only when it was measured, the left refraction is valid and the
        // measure is not right-eye-only.
        val isLeftShown = { value: Float ->
            value != NOT_MEASURED && leftRefraction.isValid == true && measureType != MeasureType.RIGHT_EYE
        }
        right.fill(rightRefraction, isRightShown)
        left.fill(leftRefraction, isLeftShown)
        // The left axis follows the rule AxisSvgLabel gives the right one.
        if (isLeftShown(leftRefraction.axis)) {
            // When refractionCylinder is 1, the axis turns by 90 degrees: 170 gives (170 + 90) %
            // 180 = 80. Otherwise it is shown with an explicit sign.
            val axis = if (measurementResult.refractionCylinder == 1) ((leftRefraction.axis + 90) % 180).toZeroDigit()
            else leftRefraction.axis.toZeroDigit().explicitSign()
            // A zero cylinder always shows 0°, whatever the axis.
            left.axis.element = if (leftRefraction.astigmatism == 0.0F) "0°" else "$axis°"
        }

        // Every row except the axis fills its %<key>R and %<key>L placeholders. The colours, the
        // left axis and the pupils distance follow. No row uses the key 'k', and no %<key>R or
        // %<key>L placeholder can match %pd, so the replacements cannot collide.
        svgString = ROWS.fold(SVG_TEMPLATE) { svg, row ->
            if (row.key == 'a') svg else svg.replace("%${row.key}R", row.value(right)).replace("%${row.key}L", row.value(left))
        }
            .replace("%kR", if (right.isHighDiopters.element) HIGH_DIOPTERS_COLOUR else VALUE_COLOUR)
            .replace("%kL", if (left.isHighDiopters.element) HIGH_DIOPTERS_COLOUR else VALUE_COLOUR)
            .replace("%aL", left.axis.element)
            .replace("%pd", pupilsDistance)
        // When the right axis is hidden, only its placeholder becomes "-"; the rest of the drawing
        // is kept.
        svgString = if (isRightShown(rightRefraction.axis)) rightAxisLabel(rightRefraction.axis) else svgString.replace("%aR", "-")

        val context = BaseAdapticaApplication.instance
        // Screening runs only for 2WIN measures. For CR, every finding and the result string are
        // saved empty.
        val screening = ageRange?.let { ScreeningThresholds.forAgeRange(context.resources, it).evaluate(measurementResult, measureType) }
        val screeningLines = screening?.let { screeningLines(it) }.orEmpty()
        // One timestamp feeds both the formatted date and examDateLong, so they always agree.
        val examDateLong = System.currentTimeMillis()
        // A CR measure, with a null ageRange, is saved with age range -1.
        val measure = Measure(
            measureId = measurementResult.measureId,
            ageRange = ageRange?.ordinal ?: -1,
            measurementType = measureType.ordinal,
            examDate = SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(Date(examDateLong)),
            hyperopia = screening?.hyperopia?.first.orEmpty(),
            myopia = screening?.myopia?.first.orEmpty(),
            astigmatism = screening?.astigmatism?.first.orEmpty(),
            anisometropia = screening?.anisometropia?.first.orEmpty(),
            anisocoria = screening?.anisocoria?.first.orEmpty(),
            gaze = screening?.gaze?.first.orEmpty(),
            measureResult = screening?.extractResultAsString().orEmpty(),
            examDateLong = examDateLong
        )

        val reportLines = mutableListOf(
            context.getString(R.string.report_measure, measure.measureId),
            context.getString(R.string.report_date, measure.examDate),
            context.getString(R.string.report_patient, patientName.ifBlank { inputConfig?.patientName.orEmpty() }),
            context.getString(R.string.report_date_of_birth, patientDateOfBirth.ifBlank { inputConfig?.patientDateOfBirth.orEmpty() })
        )
        // Only 2WIN reports carry an age range line.
        ageRange?.let { reportLines += context.getString(R.string.report_age_range, it.range) }
        // The measure_types array must list types in MeasureType order, since the ordinal indexes
        // it.
        reportLines += context.getString(
            R.string.report_measure_type,
            if (ageRange == null) context.getString(R.string.cr_mode)
            else context.resources.getStringArray(R.array.measure_types)[measureType.ordinal]
        )
        // A blank line separates the header from the value rows.
        reportLines += ""
        // One line per ROWS entry in drawing order, with the right value then the left. The axis
        // row uses the EyeValues cells.
        ROWS.forEach { row -> reportLines += context.getString(R.string.report_row, row.label, row.value(right), row.value(left)) }
        reportLines += context.getString(R.string.report_pupils_distance, pupilsDistance)
        if (screeningLines.isNotEmpty()) reportLines += listOf("") + screeningLines
        // The measure and its report are saved before the result is posted.
        MeasureStorage.save(measure, reportLines)

        measureResultMutableLiveData.postValue(Result.success(MeasurementResult(measure, svgString, screeningLines)))
        // Set only after the measure is saved, so the picture is always stored under a saved
        // measure's number.
        synchronized(this) { measureId = measure.measureId }
        saveImageWhenReady()
    }

    fun onMeasurementImage(measureImage: MeasureImage) {
        synchronized(this) { this.measureImage = measureImage }
        saveImageWhenReady()
    }

    /** Sends the picture to the AI service once; the reply, or its error, goes to pupilsLiveData. */
    fun sendPupils(measureImage: MeasureImage) {
        // A second call after the first, even with a different picture, does nothing.
        if (pupilsDisposable != null) return
        val restClient = BaseAdapticaApplication.instance.restClientApp
        // The scope is set on the application's shared client before the endpoint is prepared.
        restClient.scope = AccessTokenInterceptor.Scope.MACHINE_LEARNING
        pupilsDisposable = restClient.prepareRequest(MeasurementEndpoint::class.java)
            .sendPupils(measureImage)
            .subscribeOn(Schedulers.io())
            .subscribe(
                { pupilsMutableLiveData.postValue(Result.success(it)) },
                { pupilsMutableLiveData.postValue(Result.failure(it)) }
            )
    }

    /** Result and image arrive in either order; the picture is saved under the measure's number. */
    private fun saveImageWhenReady() {
        // Both fields are read under the lock. The inline synchronized lets return leave the
        // method when either is still null, so the later arrival does the saving.
        val (id, image) = synchronized(this) { (measureId ?: return) to (measureImage ?: return) }
        MeasureStorage.saveImage(id, image)
        // Posted only after the picture is stored, which is what makes the photo library button
        // safe to show.
        imageMutableLiveData.postValue(id to image)
    }

    /**
     * Yields one line per finding, six in all, in a fixed order. Each line reads name, value text
     * and outcome.
     */
    private fun screeningLines(screening: ScreeningTableThreshold): List<String> {
        val context = BaseAdapticaApplication.instance
        return listOf(
            R.string.hyperopia to screening.hyperopia,
            R.string.myopia to screening.myopia,
            R.string.astigmatism to screening.astigmatism,
            R.string.anisometropia to screening.anisometropia,
            R.string.anisocoria to screening.anisocoria,
            R.string.gaze to screening.gaze
        ).map { (name, finding) ->
            val outcome = when (finding?.second) {
                // A finding's second element gives the outcome: true means pass, false means
                // refer, and null, or a missing finding, means not judged.
                true -> R.string.screening_pass
                false -> R.string.screening_refer
                null -> R.string.screening_not_judged
            }
            context.getString(R.string.screening_outcome, context.getString(name), finding?.first.orEmpty(), context.getString(outcome))
        }
    }

    /** What the result screen shows: the saved measure, the drawing and the screening outcome. */
    data class MeasurementResult(val measure: Measure, val svg: String, val screeningLines: List<String>)

    /** One eye's values as shown, "-" where the eye was not measured; the axis is filled apart. */
    internal class EyeValues {
        /**
         * Each cell is a mutable holder starting at "-", so it can be handed around and written in
         * place.
         */
        val sphere = value()
        val astigmatism = value()
        val axis = value()
        val sphericalEquivalent = value()
        val dimension = value()
        val gazeX = value()
        val gazeY = value()
        val reliability = value()
        /**
         * Starts false and turns true only through fill.
         */
        val isHighDiopters = Ref.BooleanRef()

        private fun value() = Ref.ObjectRef<String>().apply { element = "-" }

        fun fill(refraction: RefractionData, isShown: (Float) -> Boolean) {
            // Writes a cell only when the predicate accepts the raw value; otherwise the cell
            // keeps "-".
            fun Ref.ObjectRef<String>.show(value: Float, format: (Float) -> String) {
                if (isShown(value)) element = format(value)
            }
            // Sphere, cylinder and spherical equivalent use two decimals with an explicit sign.
            // The other values use one decimal.
            sphere.show(refraction.sphere) { it.toTwoDigit().explicitSign() }
            astigmatism.show(refraction.astigmatism) { it.toTwoDigit().explicitSign() }
            sphericalEquivalent.show(refraction.sphericalEquivalent) { it.toTwoDigit().explicitSign() }
            dimension.show(refraction.dimension) { it.toOneDigit() }
            gazeX.show(refraction.gazeX) { it.toOneDigit() }
            gazeY.show(refraction.gazeY) { it.toOneDigit() }
            reliability.show(refraction.reliability) { it.toOneDigit() }
            // The eye turns red only when the device flags high diopters and its sphere is shown.
            isHighDiopters.element = refraction.isHighDiopters && isShown(refraction.sphere)
        }
    }

    /**
     * key ties a row to its %<key>R and %<key>L placeholders. label names it in both the drawing
     * and the report.
     */
    private class Row(val label: String, val key: Char, val value: (EyeValues) -> String)

    companion object {
        /** The device's value for a quantity it did not measure. */
        internal const val NOT_MEASURED = -1000f
        private const val DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"
        private const val VALUE_COLOUR = "#000000"
        private const val HIGH_DIOPTERS_COLOUR = "#D32F2F"

        /**
         * This order sets the row order of both the drawing and the report. The keys must stay
         * distinct, and none may be 'k'.
         */
        private val ROWS = listOf(
            Row("SPH", 's') { it.sphere.element },
            Row("CYL", 'c') { it.astigmatism.element },
            Row("AX", 'a') { it.axis.element },
            Row("SE", 'e') { it.sphericalEquivalent.element },
            Row("PUPIL", 'd') { it.dimension.element },
            Row("GAZE", 'g') { "${it.gazeX.element} / ${it.gazeY.element}" },
            Row("REL", 'r') { it.reliability.element }
        )

        private const val ROW_HEIGHT = 30

        /** The drawing's rows, right eye (OD) then left eye (OS); an eye's values turn red past the measurable diopters. */
        private val SVG_TEMPLATE = buildString {
            // With seven rows the height is (7 + 2) * 30 = 270: one header row, the value rows and
            // the PD row.
            append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"360\" height=\"${(ROWS.size + 2) * ROW_HEIGHT}\" font-family=\"sans-serif\" font-size=\"18\">")
            // The OD and OS columns sit at x = 130 and x = 250, the same x positions the value
            // cells use.
            append("<text x=\"130\" y=\"$ROW_HEIGHT\">OD</text><text x=\"250\" y=\"$ROW_HEIGHT\">OS</text>")
            // The first value row sits at y = 60, one row below the header at y = 30.
            ROWS.forEachIndexed { index, row ->
                val y = (index + 2) * ROW_HEIGHT
                append("<text x=\"10\" y=\"$y\">${row.label}</text>")
                // The fill placeholders are shared by every row in a column, so the whole eye
                // turns red at once.
                append("<text x=\"130\" y=\"$y\" fill=\"%kR\">%${row.key}R</text><text x=\"250\" y=\"$y\" fill=\"%kL\">%${row.key}L</text>")
            }
            // The PD baseline is 270 - 4 = 266, so it stays inside the 270-high drawing.
            append("<text x=\"10\" y=\"${(ROWS.size + 2) * ROW_HEIGHT - 4}\">PD</text>")
            append("<text x=\"130\" y=\"${(ROWS.size + 2) * ROW_HEIGHT - 4}\">%pd</text></svg>")
        }
    }
}
