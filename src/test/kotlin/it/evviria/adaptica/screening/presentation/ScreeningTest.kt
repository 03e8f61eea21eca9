/*
 * Tests the screening screen end to end. importPatients opens it from a blank activity. The import
 * extension then writes a CSV with a header into the cache dir, clicks the load button and answers
 * the recorded document picker with the file's URI. shown reads the row texts the list's adapter
 * renders, filter types into the filter box, and export clicks export and reads the single file
 * left in the public Documents folder. Together they cover the row format, matching rules, the
 * exported column sets for the default and CR modalities, clearing the stored list, and the
 * message for an empty export.
 */
package it.evviria.adaptica.screening.presentation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TextView
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.data.enum_data.MeasureModality
import it.evviria.adaptica.screening.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The screening list: a patients' CSV imported through the document picker, filtered, exported and cleared. */
@RunWith(RobolectricTestRunner::class)
class ScreeningTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Rows show fields joined by ", " while the CSV holds them joined by ",", so the list adds the
     * space.
     */
    private val mario = "P1, Rossi, Mario, 2015/01/01"
    private val anna = "P2, Bianchi, Anna, 2016/02/02"
    private val luca = "P3, Verdi, Luca, 2017/03/03"

    private fun importPatients(): ScreeningActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        ScreeningActivity.start(caller)
        val screening = Robolectric.buildActivity(ScreeningActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // typing before any list is loaded
        screening.filter("")
        screening.import("P1,Rossi,Mario,2015/01/01\nP2,Bianchi,Anna,2016/02/02\nP3,Verdi,Luca,2017/03/03\n")
        return screening
    }

    private fun Activity.import(rows: String) {
        val csv = File(app.cacheDir, "patients.csv")
        // The header line is prepended here, so callers pass data rows only, each ending in a
        // newline.
        csv.writeText("patientId,surname,name,dob\n$rows")
        findViewById<View>(R.id.buttonCarica).performClick()
        // Robolectric only records the picker, so the result is delivered by hand with the file
        // URI as its data.
        val picker = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
    }

    private fun Activity.shown(): List<String> {
        // The ListView is taken to be the last child of the table layout.
        val list = findViewById<TableLayout>(R.id.tableLayout).let { it.getChildAt(it.childCount - 1) as ListView }
        // The adapter builds each row view fresh, and the cast requires every row to be a
        // TextView.
        return (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
    }

    private fun Activity.filter(text: String) = findViewById<EditText>(R.id.et_filter).setText(text)

    private val exportDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Adaptica/SCREENING")

    private fun Activity.export(): List<String> {
        findViewById<View>(R.id.buttonExport).performClick()
        // single() fails on zero or several files, so the test that exports twice counts files
        // instead.
        return exportDir.listFiles()!!.single().readLines()
    }

    @Test
    fun importedPatientsAreListedFilteredExportedAndCleared() {
        val screening = importPatients()
        assertEquals(listOf(mario, anna, luca), screening.shown())
        screening.filter("bianchi")
        // Matching ignores case: "bianchi" finds the row with "Bianchi".
        assertEquals(listOf(anna), screening.shown())

        // The export ignores the active filter: all three patients are written although only one
        // is shown.
        val export = screening.export()
        assertEquals("patientId,surname,name,dob,exam_id,date_time_exam,sphere_od,cylinder_od,axis_od,reliability_od," +
            "sphere_os,cylinder_os,axis_os,reliability_os,pupil_distance,gaze_y_od,gaze_y_os,screening_hyperopia," +
            "screening_myopia,screening_astigmatism,screening_anisometropia,screening_anisocoria,screening_gaze", export[0])
        // After the four patient columns the header has nineteen result columns. With no results
        // yet, each row ends in nineteen commas, one empty field per column.
        assertEquals(listOf("P1,Rossi,Mario,2015/01/01", "P2,Bianchi,Anna,2016/02/02", "P3,Verdi,Luca,2017/03/03").map { it + ",".repeat(19) },
            export.drop(1))

        // The stored list in filesDir uses its own column set, starting with refraction_exam_id,
        // not the export's.
        val stored = File(app.filesDir, "screening_patient.csv")
        val header = stored.readLines().first()
        assertTrue(header.startsWith("patientId,surname,name,dob,refraction_exam_id,"))
        screening.findViewById<View>(R.id.buttonClear).performClick()
        // After clearing, the file equals the header line with nothing after it, not even a
        // newline.
        assertEquals(header, stored.readText())
        // Clear restarts the screen through a new intent, which is replayed here to check that the
        // restarted screen lists nothing.
        val reopened = Robolectric.buildActivity(ScreeningActivity::class.java, shadowOf(screening).nextStartedActivity).setup().get()
        assertEquals(emptyList<String>(), reopened.shown())
        // with no patients, export only tells so
        exportDir.listFiles()!!.forEach { it.delete() }
        reopened.findViewById<View>(R.id.buttonExport).performClick()
        // Idling the main looper lets the posted snackbar show before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(reopened.getString(R.string.toast_csv_empty), reopened.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertEquals(0, exportDir.listFiles()!!.size)
    }

    @Test
    fun filterMatchesPatientIdNameAndFullNameInEitherOrder() {
        val screening = importPatients()
        screening.filter("p3")
        assertEquals(listOf(luca), screening.shown())
        screening.filter("anna")
        assertEquals(listOf(anna), screening.shown())
        screening.filter("Mario Rossi")
        assertEquals(listOf(mario), screening.shown())
        screening.filter("verdi luca")
        assertEquals(listOf(luca), screening.shown())
        // a second import replaces the list
        screening.import("P4,Neri,Sara,2018/04/04\n")
        // The filter text typed before is still in the box, yet the newly imported row is shown.
        assertEquals(listOf("P4, Neri, Sara, 2018/04/04"), screening.shown())
    }

    @Test
    fun crExportLeavesOutTheRefractionColumns() {
        // The modality is stored before the screen opens, so the export uses the CR column set.
        AdapticaPreferences.writeMeasureModality(MeasureModality.MODALITY_CR_APP)
        val screening = importPatients()
        val export = screening.export()
        // Only the four patient columns appear, with no trailing commas.
        assertEquals(listOf("patientId,surname,name,dob", "P1,Rossi,Mario,2015/01/01", "P2,Bianchi,Anna,2016/02/02", "P3,Verdi,Luca,2017/03/03"), export)
        // a later export keeps the earlier one
        Thread.sleep(1100)
        screening.findViewById<View>(R.id.buttonExport).performClick()
        assertEquals(2, exportDir.listFiles()!!.size)
    }
}
