package com.example.baseadaptica.storage.dir

import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import it.evviria.adaptica.baseadaptica.BaseAdapticaApplication
import java.io.File

/**
 * Where the app keeps its files: Documents/Adaptica, with the measures' reports in PDF and their
 * pictures in IMAGES. Releases before database version 4 kept them in Adaptica on the storage root.
 */
object StorageUtil {

    private const val MAIN_DIR = "Adaptica"
    private const val PDF_DIR = "PDF"
    private const val IMAGES_DIR = "IMAGES"

    /** Built on the external storage root, the root the FileProvider's external-path shares. */
    private fun getMainDir(): File =
        File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DOCUMENTS}/$MAIN_DIR")

    private fun getDir(name: String): File = File(getMainDir(), name).apply { if (!exists()) mkdirs() }

    /** The report of a measure, named by its number and the exam date it was saved with. */
    fun getPdfFile(measureId: Long, measureDate: String): File = File(getDir(PDF_DIR), "${measureId}_$measureDate.pdf")

    /** The folder holding a measure's pictures. */
    fun getImageDir(measureId: Long): File = File(getDir(IMAGES_DIR), measureId.toString()).apply { if (!exists()) mkdirs() }

    /** A content uri other apps can read for the measure's report, or null when there is none. */
    fun getPdfUriById(measureId: Long, measureDate: String): Uri? =
        getPdfFile(measureId, measureDate).takeIf { it.exists() }?.let {
            val context = BaseAdapticaApplication.instance
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", it)
        }

    /** Moves the files of the old location into the current one, keeping their sub-folders. */
    fun migrateOldFiles() {
        val oldDir = File(Environment.getExternalStorageDirectory(), MAIN_DIR)
        if (!oldDir.isDirectory) return
        oldDir.walkBottomUp().filter { it.isFile }.forEach { file ->
            val target = File(getMainDir(), file.relativeTo(oldDir).path)
            target.parentFile?.mkdirs()
            if (!file.renameTo(target)) {
                file.copyTo(target, overwrite = true)
                file.delete()
            }
        }
        oldDir.deleteRecursively()
    }
}
