/*
 * Points the shared-folder preference at a local share, starts a connected home screen and checks
 * two phases in order. While the share holds no config file, no activity starts. Once the JSON
 * file is written, the next started activity is the measurement screen, and its patient fields
 * fill from the file. The config is deleted first so that a file left by an earlier run cannot
 * open the measurement during the empty phase.
 */
package it.evviria.adaptica.presentation.views.home

import android.widget.EditText
import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.measurement.presentation.measurement.MeasurementActivity
import it.evviria.adaptica.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Home polls the shared folder (the Samba server .ci/samba.sh starts) and opens the measurement
 * with the input config it finds there.
 */
@RunWith(RobolectricTestRunner::class)
class InputConfigPollingTest : DeviceTest() {

    @Test
    fun aConfigPlacedInTheShareOpensTheMeasurementPrefilled() {
        // setWritable(true, false) grants write access to every user, not only the owner of the
        // folder.
        val folder = File("/tmp/adaptica-smb/share/2win").apply { mkdirs(); setWritable(true, false) }
        val config = File(folder, "input_config.json").apply { delete() }
        // The value joins host, share path, user name and password with '$', the same layout the
        // customization test saves.
        AdapticaPreferences.writeSharedFolderUrl("localhost\$adaptica/2win\$adaptica\$adaptica")
        val home = startConnectedHome().get()

        // This is a fixed five-second window rather than a condition, so that home polls the empty
        // folder several times before the assertion that nothing started.
        val end = System.currentTimeMillis() + 5000
        waitFor("a few polls of the empty folder") { System.currentTimeMillis() > end }
        assertNull(shadowOf(home).nextStartedActivity)

        config.writeText("""{"patientName":"Ada Rossi","patientDateOfBirth":"2016/05/10","ageRange":2,"measureType":0}""")
        config.setWritable(true, false)
        waitFor("the measurement to open") { shadowOf(home).peekNextStartedActivity() != null }
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(MeasurementActivity::class.java.name, intent.component!!.className)
        // Robolectric only records started activities, so the captured intent is replayed into a
        // real MeasurementActivity.
        val measurement = Robolectric.buildActivity(MeasurementActivity::class.java, intent).setup().get()
        // The prefill may arrive after setup, hence the wait. The safe call on the first lookup
        // tolerates the field not yet being found.
        waitFor("the patient prefilled") {
            measurement.findViewById<EditText>(R.id.et_patient_name)?.text?.toString() == "Ada Rossi" &&
                measurement.findViewById<EditText>(R.id.et_patient_date_of_birth).text.toString() == "2016/05/10"
        }
    }
}
