package it.evviria.adaptica.baseadaptica.error_data

import it.evviria.adaptica.baseadaptica.R
import org.junit.Assert.assertEquals
import org.junit.Test

/** A device error code to the title and message of its dialog. */
class ErrorDeserializationTest {

    private fun dialogOf(code: Int) = ErrorDeserialization.errorDeserialization(code).let { it.title to it.message }

    @Test
    fun eachCodeShowsItsGroupTitleWithItsOwnMessage() {
        assertEquals(R.string.error_data_low_reliability_title to R.string.error_data_fidelity_std_message, dialogOf(1))
        assertEquals(R.string.error_data_not_complete_title to R.string.error_data_timeout_fixation_message, dialogOf(12))
        assertEquals(R.string.error_data_led_covered_title to R.string.error_data_led_covered_message, dialogOf(27))
        assertEquals(R.string.error_data_timeout_title to R.string.error_data_timeout_message, dialogOf(30))
        // a failed request (99) and a code the table lacks both read as unknown
        assertEquals(R.string.error_data_not_complete_title to R.string.error_data_unknown_message, dialogOf(99))
        assertEquals(ErrorData(R.string.error_data_not_complete_title, R.string.error_data_unknown_message, 31), ErrorDeserialization.errorDeserialization(31))
    }
}
