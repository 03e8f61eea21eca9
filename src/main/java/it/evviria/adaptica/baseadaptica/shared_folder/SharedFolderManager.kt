package it.evviria.adaptica.baseadaptica.shared_folder

import ch.swaechter.smbjwrapper.SmbConnection
import ch.swaechter.smbjwrapper.SmbDirectory
import ch.swaechter.smbjwrapper.SmbFile
import com.google.gson.Gson
import com.hierynomus.smbj.auth.AuthenticationContext
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import java.io.FileNotFoundException

/**
 * The shared folder set in Settings, stored as value$value2$username$password: value is the SMB
 * server, value2 the share with an optional folder inside it ("share/folder"). An input config is
 * the JSON file input_config.json in that folder; it is removed once read, so it opens one
 * measurement.
 */
object SharedFolderManager {

    private const val CONFIG_FILE = "input_config.json"

    private class Address(val server: String, val share: String, val folder: String, val username: String, val password: String)

    private fun parse(sharedFolderUrl: String): Address {
        val values = sharedFolderUrl.split('$')
        require(values.size >= 4 && values[0].isNotBlank() && values[1].isNotBlank()) { "No shared folder set" }
        val path = values[1].trim().trim('/', '\\').split('/', '\\')
        return Address(values[0].trim(), path.first(), path.drop(1).joinToString("/"), values[2], values[3])
    }

    private fun connect(address: Address) =
        SmbConnection(address.server, address.share, AuthenticationContext(address.username, address.password.toCharArray(), null))

    private fun inFolder(address: Address, name: String) = if (address.folder.isEmpty()) name else "${address.folder}/$name"

    /** Reads and removes the input config; onError when there is none or the folder can't be read. */
    fun readConfiguration(onSuccess: (InputConfigDTO) -> Unit, onError: (Throwable) -> Unit) {
        val config = try {
            val address = parse(AdapticaPreferences.readSharedFolderUrl())
            connect(address).use { connection ->
                val file = SmbFile(connection, inFolder(address, CONFIG_FILE))
                if (!file.isExisting) throw FileNotFoundException(file.smbPath)
                val json = file.inputStream.use { it.bufferedReader().readText() }
                file.deleteFile()
                Gson().fromJson(json, InputConfigDTO::class.java)
            }
        } catch (e: Exception) {
            onError(e)
            return
        }
        onSuccess(config)
    }

    /** Connects with the given address and checks that its folder exists. */
    fun validateConnection(sharedFolderUrl: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        try {
            val address = parse(sharedFolderUrl)
            connect(address).use { connection ->
                val folder = if (address.folder.isEmpty()) SmbDirectory(connection) else SmbDirectory(connection, address.folder)
                if (!folder.isExisting) throw FileNotFoundException(folder.smbPath)
            }
        } catch (e: Exception) {
            onError(e)
            return
        }
        onSuccess()
    }
}
