/*
 * Maps a numeric error code to an ErrorData that carries a title string resource id, a message
 * string resource id and the code itself. The code is compared with the errorDataValue of each
 * ErrorEnumData constant in a fixed chain of if/else tests, and the first match picks the pair. A
 * code that matches no constant falls through to the not-complete title with the unknown message.
 * The object keeps no state, so errorDeserialization can be called from anywhere and in any order.
 */
package it.evviria.adaptica.baseadaptica.error_data

import it.evviria.adaptica.baseadaptica.R

/**
 * A Kotlin object, so there is a single instance and no setup is needed before
 * errorDeserialization is used.
 */
object ErrorDeserialization {

    @Suppress("LocalVariableName", "ConvertIfToWhen")
    fun errorDeserialization(errorCode: Int): ErrorData {
        // Declared without values and assigned once in every branch; Kotlin's definite-assignment
        // check accepts the final ErrorData call only because the trailing else also assigns both,
        // so removing it would stop compilation.
        val title: Int
        val message: Int

        // Success also maps to a title and message, so every code, NO_ERROR included, produces an
        // ErrorData and the function never returns null.
        if (errorCode == ErrorEnumData.NO_ERROR.errorDataValue) {
            title = R.string.error_data_no_error_title
            message = R.string.error_data_no_error_message
        }

        else if (errorCode == ErrorEnumData.FIDELITY_STD.errorDataValue) {
            // The nine FIDELITY checks all share the low-reliability title and differ only in
            // message, so a caller that looks only at the title cannot tell them apart; the code
            // kept in ErrorData still can.
            title = R.string.error_data_low_reliability_title
            message = R.string.error_data_fidelity_std_message
        }

        else if (errorCode == ErrorEnumData.FIDELITY_STD_ACC.errorDataValue) {
            title = R.string.error_data_low_reliability_title
            message = R.string.error_data_fidelity_std_acc_message
        }

        else if (errorCode == ErrorEnumData.FIDELITY_IR.errorDataValue) {
            title = R.string.error_data_low_reliability_title
            message = R.string.error_data_fidelity_ir_title
        }

        else if (errorCode == ErrorEnumData.FIDELITY_R2.errorDataValue) {
            title = R.string.error_data_low_reliability_title
            message = R.string.error_data_fidelity_r2_message
        }

        else if (errorCode == ErrorEnumData.FIDELITY_GAZE.errorDataValue) {
            title = R.string.error_data_low_reliability_title
            message = R.string.error_data_fidelity_gaze_message
        }

        else if (errorCode == ErrorEnumData.FIDELITY_DIAM.errorDataValue) {
            title = R.string.error_data_low_reliability_title
            message = R.string.error_data_fidelity_diam_message
        }

        else if (errorCode == ErrorEnumData.FIDELITY_DIAM_STABILITY.errorDataValue) {
            title = R.string.error_data_low_reliability_title
            message = R.string.error_data_fidelity_diam_stability_message
        }

        else if (errorCode == ErrorEnumData.FIDELITY_SIN2_ERROR.errorDataValue) {
            title = R.string.error_data_low_reliability_title
            message = R.string.error_data_fidelity_sin2_error_message
        }

        else if (errorCode == ErrorEnumData.FIDELITY_MEAN_PUPIL_ERROR.errorDataValue) {
            title = R.string.error_data_low_reliability_title
            message = R.string.error_data_fidelity_mean_pupil_error_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_P_SMALL.errorDataValue) {
            // From here the specific TIMEOUT_ values, then CR_GAZE_NOT_STABLE and
            // PUPILS_NOT_FOUND, use the not-complete title with a message per cause; for example,
            // a code equal to TIMEOUT_FOCUS.errorDataValue yields that title with the timeout
            // focus message.
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_p_small_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_P_BIG.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_p_big_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_FIXATION.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_fixation_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_P_NOT_FOUND.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_p_not_found_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_FOCUS.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_focus_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_P_NOT_OPEN.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_p_not_open_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_PROFILE_BAD.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_profile_bad_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_NO_STAT.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_no_stat_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_GENERIC_HIGH_IR.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_generic_high_ir_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_GENERIC_LOW_IR.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_generic_low_ir_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_GENERIC_PUPIL_FIND.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_generic_pupil_find_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_GENERIC_WF.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_generic_wf_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_GENERIC_DISTANCE_CALIB.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_generic_distance_calib_message
        }

        else if (errorCode == ErrorEnumData.TIMEOUT_GENERIC_LIGHT_METER.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_timeout_generic_light_meter_message
        }

        else if (errorCode == ErrorEnumData.CR_GAZE_NOT_STABLE.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_cr_gaze_not_stable_message
        }

        else if (errorCode == ErrorEnumData.PUPILS_NOT_FOUND.errorDataValue) {
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_pupils_not_found_message
        }

        else if (errorCode == ErrorEnumData.LED_PROBLEMS.errorDataValue) {
            // The LED and INTERMEDIATE codes each bring their own title rather than a shared group
            // title.
            title = R.string.error_data_led_problems_title
            message = R.string.error_data_led_problems_message
        }

        else if (errorCode == ErrorEnumData.LED_COVERED.errorDataValue) {
            title = R.string.error_data_led_covered_title
            message = R.string.error_data_led_covered_message
        }

        else if (errorCode == ErrorEnumData.INTERMEDIATE_ON.errorDataValue) {
            title = R.string.error_data_intermediate_on_title
            message = R.string.error_data_intermediate_on_message
        }

        else if(errorCode == ErrorEnumData.INTERMEDIATE_OFF.errorDataValue) {
            title = R.string.error_data_intermediate_off_title
            message = R.string.error_data_intermediate_off_message
        }

        else if(errorCode == ErrorEnumData.TIMEOUT.errorDataValue) {
            // The bare TIMEOUT value has a title of its own, separate from the not-complete title
            // used by the specific TIMEOUT_ codes above.
            title = R.string.error_data_timeout_title
            message = R.string.error_data_timeout_message
        }

        else if(errorCode == ErrorEnumData.UNKNOWN.errorDataValue) {
            // UNKNOWN returns the same title and message as the else fallback, so on screen it
            // looks like an unrecognised code; only the errorCode kept in ErrorData separates
            // them.
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_unknown_message
        }

        else {
            // Any value equal to no errorDataValue above ends here and still yields a full
            // ErrorData rather than an exception.
            title = R.string.error_data_not_complete_title
            message = R.string.error_data_unknown_message
        }

        // The incoming code is passed through unchanged, even on the fallback path, so callers
        // keep the exact value that was received.
        return ErrorData(title, message, errorCode)
    }


}
