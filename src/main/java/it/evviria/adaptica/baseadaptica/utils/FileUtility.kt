/*
 * Keeps one text file, logo.txt, in an Adaptica-Logo folder at the root of external storage.
 * createLogoFile makes the folder if needed and seeds the file with "Adaptica" when it is absent.
 * The read and write calls run it first, which also sets the lateinit paths they rely on.
 */
package it.evviria.adaptica.baseadaptica.utils

import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream

object FileUtility {
    private const val DIR = "Adaptica-Logo"
    private const val FILENAME = "logo.txt"
    private lateinit var mediaStorageDir: File
    private lateinit var fileWithinMyDir: File
    fun createLogoFile(){
        mediaStorageDir = File(Environment.getExternalStorageDirectory(), DIR)
        fileWithinMyDir = File(mediaStorageDir, FILENAME)
        Log.d("App", "before crtical")
        if (!mediaStorageDir.exists()) {
            Log.d("App", "in critical")
            val dirCreated = mediaStorageDir.mkdirs()
            if (!dirCreated) {
                Log.d("App", "failed to create directory")
            }
        }
        Log.d("App",(fileWithinMyDir == null).toString())
        Log.d("App",(!fileWithinMyDir.exists()).toString())
        if (fileWithinMyDir == null || !fileWithinMyDir.exists()) {
            // Runs only when the file is missing, so existing logo text is never reset here.
            FileOutputStream(fileWithinMyDir).use { it.write("Adaptica".toByteArray()) }
            Log.d("App", "Creato logo.txt con Adaptica")
        }else{
            Log.d("App","già presente il file")
        }
    }

    fun readLogoFile(): String{
        createLogoFile()
        return fileWithinMyDir.readText()
    }

    fun writeLogoFile(text: String){
        createLogoFile()
        // FileOutputStream without append truncates the file, so it then holds only the new text.
        FileOutputStream(fileWithinMyDir).use { it.write(text.toByteArray()) }
        Log.d("App",text)
    }

}
