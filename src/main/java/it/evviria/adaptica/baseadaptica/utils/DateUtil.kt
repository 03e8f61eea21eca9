package it.evviria.adaptica.baseadaptica.utils

import android.os.Build
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

object DateUtil {

    /**
     * This method converts a date string from one format to another.
     *
     * @param iso8601Date The date string in ISO 8601 format.
     * @return The date string in the desired format
     * @see DateTimeFormatter
     * @see SimpleDateFormat
     * @see LocalDateTime
     * @see Date
     * @see Build.VERSION_CODES.O
     */
    fun convertIsoToFormatDate(iso8601Date: String): String {
        var formattedDate = "Invalid date format"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Formattatore per l'input ISO 8601
                val inputFormatter = DateTimeFormatter.ofPattern(DATE_PATTERN_ISO)

                // Formattatore per l'output desiderato
                val outputFormatter = DateTimeFormatter.ofPattern(DATE_PATTERN)

                // Parsing della stringa ISO 8601 in LocalDateTime
                val parsedDateTime = LocalDateTime.parse(iso8601Date, inputFormatter)

                // Formattazione nella nuova struttura
                formattedDate = parsedDateTime.format(outputFormatter)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Versioni di Android precedenti a Oreo
            try {
                // Formattatore per l'input ISO 8601
                val inputFormatter = SimpleDateFormat(DATE_PATTERN_ISO, Locale.getDefault())

                // Formattatore per l'output desiderato
                val outputFormatter = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())

                // Parsing della stringa ISO 8601 in Date
                val parsedDateTime: Date? = inputFormatter.parse(iso8601Date)

                // Formattazione nella nuova struttura
                formattedDate = outputFormatter.format(parsedDateTime ?: throw Exception("时间转化错误"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return formattedDate
    }

    private const val DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val DATE_PATTERN_ISO = "yyyy-MM-dd'T'HH:mm:ss"
}
