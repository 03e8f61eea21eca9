package it.evviria.adaptica.measurement.utils

import android.content.Context
import android.util.Log
import it.evviria.adaptica.baseadaptica.BaseApplicationViewModel
import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.dateOfBirthCalc
import java.io.File
import java.util.Calendar

/**
 * Cerca il file chiamato screening_patient.csv dall'archivio interno dell'app e lo ritorna sotto forma di Lista di Map<String, String>
 * @return Lista di Map<String, String>, vuota in caso di errore
 */
fun BaseApplicationViewModel.loadCSVFileFromInternalStorage(context: Context): List<Map<String, String>> {
    return try {
        val file = File(context.filesDir, "screening_patient.csv")
        val data = mutableListOf<Map<String, String>>()
        var headers = listOf<String>()
        file.bufferedReader().use { reader ->
            headers = reader.readLine()?.split(",")?.map { it.trim() } ?: emptyList()

            if (headers.isEmpty()) {
                Log.d("SCREENING MODE", "NO HEADER FOUND")
            }

            var line = reader.readLine()
            while (line != null) {
                val values = line.split(",").map { it.trim() }
                val row = mutableMapOf<String, String>()
                for (i in headers.indices) {
                    if (i < values.size) {
                        row[headers[i]] = values[i]
                    }
                }
                data.add(row)
                line = reader.readLine()
            }
        }
        Log.d("SCREENING MODE", "RE-LOADED")
        data
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }
}

/**
 * Sovrascrive il file chiamato screening_patient.csv nell'archivio interno dell'app  se non esiste lo crea e ce lo inserisce.
 * @param data Lista di Map<String, String> da sovrascrivere
 */
fun BaseApplicationViewModel.saveCSVFileToInternalStorage(
    context: Context,
    data: List<Map<String, String>>
) {
    try {
        val file = File(context.filesDir, "screening_patient.csv")
        val writer = file.bufferedWriter()
        val headers = data.firstOrNull()?.keys?.joinToString(",")
        if (!headers.isNullOrEmpty()) {
            writer.write(headers)
            writer.newLine()
        }
        data.forEach { row ->
            writer.write(row.values.joinToString(","))
            writer.newLine()
        }
        writer.close()
        Log.d("SCREENING MODE", "File sovrascritto con successo")
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("SCREENING MODE", "Errore durante la sovrascrittura del file CSV")
    }
}

/**
 * Splits a full name into first and last name; anything other than exactly two words
 * ends up entirely in the first name.
 */
fun String.parseName(): Pair<String, String> {
    var firstName = ""
    var lastName = ""

    val formatted = this.trim().split(" ")
    if (formatted.size == 2) {
        firstName = formatted[0].trim()
        lastName = formatted[1].trim()
    } else if (formatted.size == 1) {
        firstName = formatted[0]
    } else if (formatted.isEmpty()) {
        firstName = ""
        lastName = ""
    } else {
        firstName = this.trim()
    }

    return Pair(first = firstName, second = lastName)
}

/**
 * Maps a slash-separated date of birth to its age range label, or an empty string
 * when the date has fewer than three parts or the range is unknown.
 */
fun String.calcAgeRangeByDob(): String {
    val arr = this.replace(" ", "").split("/")
    if(arr.size >= 3) {
        val currentDate = Triple(
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH) + 1,
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        val index = dateOfBirthCalc(
            arr[0].toInt(),
            arr[1].toInt(),
            currentDate
        )

        if (index < AgeRange.values().size) return AgeRange.values()[index].range.replace(
            "",
            ""
        )
    }
    return ""
}
