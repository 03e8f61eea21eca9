package it.evviria.adaptica.baseadaptica.error_data

/**
 * Title and message string resources for a measurement error, with the code they came from.
 */
data class ErrorData(
    val title: Int,
    val message: Int,
    val errorCode: Int
)
