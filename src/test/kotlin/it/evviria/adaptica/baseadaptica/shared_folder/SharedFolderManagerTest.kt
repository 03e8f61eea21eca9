/*
 * Exercises SharedFolderManager against a Samba share on the local machine, turning each callback
 * pair into a plain value. The validate helper yields a Boolean and the read helper yields a
 * Result, each taken from whichever callback fires. Both helpers read the captured value straight
 * away, so they rely on each call reporting before it returns. The read test writes
 * input_config.json into the share's 2win folder and reads it. It then expects the file to be gone
 * and a second read to fail.
 */
package it.evviria.adaptica.baseadaptica.shared_folder

import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Against the Samba server .ci/samba.sh starts on this machine (share "adaptica", folder
 * /tmp/adaptica-smb/share).
 */
@RunWith(RobolectricTestRunner::class)
class SharedFolderManagerTest {

    /**
     * World-writable, like the config file written below, since the read under test is expected to
     * remove the file; mkdirs does nothing when the folder already exists.
     */
    private val folder = File("/tmp/adaptica-smb/share/2win").apply { mkdirs(); setWritable(true, false) }

    private fun read(): Result<InputConfigDTO> {
        var result: Result<InputConfigDTO>? = null
        SharedFolderManager.readConfiguration({ result = Result.success(it) }, { result = Result.failure(it) })
        // The !! throws a NullPointerException if neither callback ran before readConfiguration
        // returned.
        return result!!
    }

    private fun validate(url: String): Boolean {
        var valid: Boolean? = null
        SharedFolderManager.validateConnection(url, { valid = true }, { valid = false })
        return valid!!
    }

    @Test
    fun validationNeedsAnExistingFolderAndAnAddress() {
        assertFalse(validate("localhost\$adaptica/missing\$adaptica\$adaptica"))
        assertFalse(validate(""))
    }

    @Test
    fun aConfigIsReadOnceAndAMissingOneIsAnError() {
        AdapticaPreferences.writeSharedFolderUrl("localhost\$adaptica/2win\$adaptica\$adaptica")
        File(folder, "input_config.json").apply {
            writeText("""{"patientName":"Ada Rossi","patientDateOfBirth":"2016/05/10","ageRange":2,"measureType":0}""")
            setWritable(true, false)
        }
        val config = read().getOrThrow()
        assertEquals("Ada Rossi", config.patientName)
        assertEquals("2016/05/10", config.patientDateOfBirth)
        assertFalse(File(folder, "input_config.json").exists())
        assertTrue(read().isFailure)
    }
}
