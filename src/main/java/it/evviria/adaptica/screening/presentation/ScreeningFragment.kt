/*
 * Shows the patient list kept in an app-private CSV file and lets the user import a new list,
 * empty it, search it and export it. An import reads the picked document into one map per row. It
 * then rewrites the rows to internal storage with extra result columns and reloads them into
 * csvMap, which holds the full rows, and filterCsvMap, which holds the rows handed to the list
 * adapter. Search reads csvMap and refills the adapter, so the full rows stay intact for later
 * searches and exports. Clearing and refreshing restart the host activity, so the screen loads the
 * file again from scratch.
 */
package it.evviria.adaptica.screening.presentation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.data.enum_data.MeasureModality
import it.evviria.adaptica.baseapp.BaseFragment
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.screening.R
import it.evviria.utils.ifLet
import it.evviria.utils.toFile
import it.evviria.utils.writeMapAsCsv

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import unnamed.TupleArrayAdapter

class ScreeningFragment : BaseFragment() {
    /**
     * Request code that onActivityResult checks to tell the document picker's answer apart from
     * other results.
     */
    private val REQUEST_CODE_OPEN_DOCUMENT: Int = 123
    private lateinit var screeningActivityCallback: ScreeningActivityCallback
    private lateinit var screeningViewModel: ScreeningViewModel
    private var infoDialog: AlertDialog? = null
    /**
     * Rows passed to the adapter when the list is built; search later changes what is shown
     * through the adapter itself.
     */
    private val filterCsvMap = mutableListOf<Map<String, String>>()
    /**
     * Every row of the last loaded file; filter and both exports read from it, and only
     * updateUIWithCSVData replaces its contents.
     */
    private val csvMap = mutableListOf<Map<String, String>>()
    /**
     * Trimmed column names of the last loaded file; the row maps are keyed by these.
     */
    private val header = mutableListOf<String>()
    private lateinit var tableLayout: TableLayout
    private lateinit var adapter: TupleArrayAdapter
    companion object {
        fun newInstance() = ScreeningFragment()
    }
    /**
     * Builds the export folder Adaptica/SCREENING under the shared Documents directory, creating
     * any missing folders before returning it; the result of mkdirs is not checked.
     */
    private fun getMainPublicDirScreening(): File {
        val path = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            "Adaptica/SCREENING"
        )
        if (path.exists().not()) {
            path.mkdirs()
        }
        return path
    }
    override fun getLayout(): Int =
        R.layout.activity_screening


    override fun onStartView() {
        // The host activity must implement ScreeningActivityCallback, otherwise this cast throws;
        // the view model comes from the activity rather than being created here.
        screeningActivityCallback = activity as ScreeningActivityCallback
        screeningViewModel = screeningActivityCallback.onGetScreeningViewModel()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            tableLayout = view.findViewById(R.id.tableLayout)
            val carica: Button = view.findViewById(R.id.buttonCarica)
            val clear: Button = view.findViewById(R.id.buttonClear)
            val export: Button = view.findViewById(R.id.buttonExport)
            val refresh: Button = view.findViewById(R.id.buttonRefresh)
            val editSearch: EditText = view.findViewById(R.id.et_filter)

            carica.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Opens the system document picker; the chosen file arrives in
                    // onActivityResult.
                    saf()
                }
            })

            clear.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Only a successful truncation restarts the activity: finishing it and
                    // starting it again with its own intent rebuilds the screen, which then reads
                    // the header-only file and shows an empty list.
                    if (clearCSVFileExceptFirstLine()) {
                        val intent = activity?.intent
                        activity?.finish()
                        activity?.startActivity(intent)
                    }
                }
            })
            refresh.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Restarting with the same intent gives a fresh fragment whose empty csvMap
                    // lets loadCSVFileFromInternalStorage read the file again.
                    val intent = activity?.intent
                    activity?.finish()
                    activity?.startActivity(intent)
                }
            })

            export.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                   writeCsv()
                }
            })
            editSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    when (actionId) {
                        // Done runs the search once more and returns false, so the keyboard still
                        // applies its own Done handling; every other action returns true and
                        // counts as handled.
                        EditorInfo.IME_ACTION_DONE -> {
                            // Comportamento per il tasto "Done"
                            val textInEditText = v.text.toString()
                            filter(textInEditText)
                            return false
                        }
                        else -> return true
                    }
                }
            })

            editSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // Not used
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Not used
                }
                override fun afterTextChanged(s: Editable?) {
                    val newText = s.toString()
                    // Each edit reruns the search, so the list follows the text as it is typed; an
                    // empty text matches every row, because the "surname name" check always
                    // contains it.
                    filter(newText)
                }
            })
            // Shows the stored list, if any, as soon as the views are bound; a missing file makes
            // the load return false and leaves the table empty.
            loadCSVFileFromInternalStorage()
        } catch (e: Exception) {
            // Any failure while binding views or loading is only logged, so listeners set before
            // the failure stay active and later ones are not attached.
            Log.d("onViewCreatedScreening", "unable to load the screening mode")
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops the view model's status listening whenever the screen leaves view.
        screeningViewModel.stopListening()
    }

    override fun onInitView() {
    }

    override fun onInitObservers() {
        // Each status update from the view model is passed to the activity to refresh the wifi,
        // battery and installed-package indicators; errors are ignored.
        observe(screeningViewModel.statusLiveData,
            this,
            onSuccess = {
                // onSuccess: modifico status bar
                screeningActivityCallback.onSystemStatusChanged(
                    statusWifi = it.statusWifi,
                    statusBattery = it.statusBattery,
                    installedPackages = it.statusInstalledPackages
                )
            },
            onError = {}
        )
        // Asks the view model for the status once the observer is in place.
        screeningViewModel.getStatus()
    }


    override fun onDestroy() {
        super.onDestroy()
        infoDialog?.let {
            it.ifLet({ it.isShowing }, {
                it.dismiss()
            })
        }
    }

    private fun saf() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*" // Filtra per tutti i tipi di file
        }
        // Any file type can be picked; readCSVDataFromInputStream treats whatever is picked as
        // comma-separated text.
        startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT)

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled pickers and results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_OPEN_DOCUMENT && resultCode == Activity.RESULT_OK) {
            data?.data?.also { uri ->

                val csvData = requireActivity().contentResolver.openInputStream(uri)?.let { readCSVDataFromInputStream(it) }

                // A picked file with only a header line, or a null stream, yields no rows and
                // leaves the stored file and the shown list untouched.
                if (csvData != null && csvData.isNotEmpty()) {
                    copyCSVDataToInternalStorage(csvData)
                    // Passing true forces a reload although csvMap already holds rows, and lets
                    // updateUIWithCSVData replace the previous ListView instead of stacking a
                    // second one.
                    loadCSVFileFromInternalStorage(true)
                }

            }
        }
    }

    /**
     * Reads the stored file into row maps and rebuilds the list. It returns true only when a load
     * ran. It returns false when the load was skipped because rows are already shown, or when
     * reading threw, for instance because the file does not exist yet.
     */
    private fun loadCSVFileFromInternalStorage(removeLine : Boolean = false): Boolean {
        try {
            val rows = mutableListOf<Map<String, String>>()
            // An import (removeLine) reloads the file even when a list is already shown.
            if (csvMap.isEmpty() || removeLine) {
                val file = File(requireActivity().filesDir, "screening_patient.csv")
                val inputStream = file.inputStream()
                val reader = inputStream.bufferedReader()

                // Leggi l'intestazione (header) dal file CSV
                header.clear()
                // Example: a first line " patientId ,name,surname" gives the header [patientId,
                // name, surname]; an empty file gives an empty header and no rows.
                header.addAll(reader.readLine()?.split(",")?.map { it.trim() } ?: emptyList())

                if(header == emptyList<String>()){
                    Log.d("SCREENING MODE","NO HEADER FOUND")
                }

                // Leggi le righe del CSV
                var line = reader.readLine()
                while (line != null) {
                    val rowValues = line.split(",").map { it.trim() }
                    val rowMap = mutableMapOf<String, String>()
                    // Short rows keep only the columns they have: with header [patientId, name,
                    // surname] the line "7, X" gives {patientId=7, name=X} with no surname key,
                    // and fields beyond the header are dropped.
                    for (i in header.indices) {
                        if (i < rowValues.size) {
                            rowMap[header[i]] = rowValues[i]
                        }
                    }
                    Log.d("rowMap", rowMap.toString())
                    rows.add(rowMap)
                    line = reader.readLine()
                }
                reader.close()
                // removeLine is passed on so that an import swaps the old ListView for the new
                // one.
                updateUIWithCSVData(rows,removeLine)
                Log.d("SCREENING MODE","RE-LOADED")
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
    /**
     * Copies the rows into both lists and appends a new ListView to tableLayout; the adapter is
     * only rebuilt while the fragment has a context, so without one the previous adapter is
     * attached.
     */
    private fun updateUIWithCSVData(csvData: List<Map<String, String>>, removeLine : Boolean = false) {
        // Visualizza i dati del CSV nell'interfaccia utente
        csvMap.clear()
        csvMap.addAll(csvData)
        filterCsvMap.clear()
        filterCsvMap.addAll(csvData)

        var listView = ListView(context?.applicationContext)
        if (getContext() != null) {
            adapter = TupleArrayAdapter(requireActivity(), android.R.layout.simple_list_item_1,
             filterCsvMap)
        }
        listView.adapter = adapter
        // Only a list added by an earlier load is removed.
        if(removeLine && tableLayout.getChildAt(tableLayout.childCount - 1) is ListView){
            tableLayout.removeViewAt(tableLayout.childCount - 1)
        }
        tableLayout.addView(listView)
    }
    /**
     * Keeps a row when the text, ignoring case, appears in patientId, surname, name, "surname
     * name" or "name surname"; the continue after each match adds every row at most once.
     */
    private fun filter(filterContent: String) {
        // Before any file is loaded there is no list to filter.
        if (!::adapter.isInitialized) return
        val filteredList = mutableListOf<Map<String, String>>()

        for (row in csvMap) {
            val patientId = row["patientId"]
            val surname = row["surname"]
            val name = row["name"]

            if (patientId != null && patientId.contains(filterContent, ignoreCase = true)) {
                filteredList.add(row)
                continue
            }

            if (surname != null && surname.contains(filterContent, ignoreCase = true)) {
                filteredList.add(row)
                continue
            }

            if (name != null && name.contains(filterContent, ignoreCase = true)) {
                filteredList.add(row)
                continue
            }
            // Example: surname "Bx" and name "Ay" match the text "bx a" here and "ay b" in the
            // next check, though neither field matches either text alone.
            if ((surname + " " + name).contains(filterContent, ignoreCase = true)) {
                filteredList.add(row)
                continue
            }
            if ((name + " " + surname).contains(filterContent, ignoreCase = true)) {
                filteredList.add(row)
                continue
            }

        }

        // The adapter's contents are replaced while csvMap is left as it is, so widening the
        // search again brings rows back.
        adapter.clear()
        adapter.addAll(filteredList)
    }
    /**
     * Keeps only the first line of the stored file. It returns true when it rewrote the file and
     * false when the file is missing or any step threw, such as an empty file whose first line is
     * null.
     */
    private fun clearCSVFileExceptFirstLine() : Boolean {
        try {
            val file = File(requireActivity().filesDir, "screening_patient.csv")
            if (file.exists()) {
                // Legge la prima riga del file CSV
                val inputStream = file.inputStream()
                val reader = inputStream.bufferedReader()
                val firstLine = reader.readLine()
                reader.close()

                // Cancella il file esistente
                file.delete()

                // Crea un nuovo file con la stessa struttura del file originale
                val newFile = File(requireActivity().filesDir, "screening_patient.csv")

                // Scrive la prima riga nel nuovo file
                newFile.writeText(firstLine)
                Log.d("","Cleared CSV file except for the first line")
                return true
            } else {
                Log.d("","CSV file does not exist")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
       return false
    }
    /**
     * Writes the imported rows to screening_patient.csv in filesDir, replacing any previous
     * content, and returns that file; it returns null when there are no rows or writing throws.
     */
    private fun copyCSVDataToInternalStorage(csvData: List<Map<String, String>>): File? {
        try {
            if (csvData.isNotEmpty()) {
                val file = File(requireActivity().filesDir, "screening_patient.csv")

                val csvContent = StringBuilder()
                // The columns are the first row's keys followed by getRefractionKeys and
                // getCrKeys; for example, an import with patientId,name gets a header starting
                // patientId,name,refraction_exam_id,refraction_date_time_exam.
                val header = csvData[0].keys.toMutableList()
                header.addAll(getRefractionKeys())
                header.addAll(getCrKeys())
                csvContent.append(header.joinToString(","))
                csvContent.append("\n")

                for (row in csvData) {
                    // Each row is written in header order, with an absent key becoming an empty
                    // field; values are joined with commas as they are.
                    val values : List<String> = header.map { row[it] ?: "" }
                    csvContent.append(values.joinToString(","))
                    csvContent.append("\n")
                }

                // use closes the stream even if the write throws.
                FileOutputStream(file).use { it.write(csvContent.toString().toByteArray()) }

                Log.d("","SAVED")
                return file
            } else {
                Log.d("","csvData empty")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("","CACHED")

        }
        return null
    }


    /**
     * Parses comma-separated text whose first line names the columns; every row map gets every
     * header column, with "" for fields the line lacks. Read errors are printed, and the rows read
     * so far are returned.
     */
    private fun readCSVDataFromInputStream(inputStream: InputStream): List<Map<String, String>> {
        val csvData = mutableListOf<Map<String, String>>()
        val reader = BufferedReader(InputStreamReader(inputStream))

        try {
            // An empty stream gives no header and thus no rows, which onActivityResult treats as
            // nothing to import.
            val header = reader.readLine()?.split(",")?.map { it.trim() } ?: emptyList()
            var line = reader.readLine()

            while (line != null) {
                val values = line.split(",").map { it.trim() }
                val row = mutableMapOf<String, String>()
                for (i in header.indices) {
                    if (i < values.size) {
                        row[header[i]] = values[i]
                    } else {
                        row[header[i]] = ""
                    }
                }
                csvData.add(row)
                line = reader.readLine()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The stream is closed here in all cases, so callers must not reuse it.
            inputStream.close()
        }

        return csvData
    }

    /**
     * Exports the loaded rows to the shared folder, choosing the column set from the saved measure
     * modality; nothing is written when no rows are loaded.
     */
    private fun writeCsv() {
        if (csvMap.isEmpty()) {
            showSnackbar(getString(R.string.toast_csv_empty))
            return
        }

        // Names follow export_yyyyMMdd_HHmmss_refraction.csv or export_yyyyMMdd_HHmmss_CR.csv,
        // with the timestamp taken from the current time.
        val pattern = "export_"
        val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val timestamp = System.currentTimeMillis()
        val date = Date(timestamp)
        val modality = AdapticaPreferences.readMeasureModality()
        // Only the 2WIN and CR app modalities produce a file; other values skip the export.
        when(modality){
            MeasureModality.MODALITY_2WIN -> {
                exportRefraction(pattern + simpleDateFormat.format(date)+"_refraction.csv")
            }
            MeasureModality.MODALITY_CR_APP -> {
                exportCR(pattern + simpleDateFormat.format(date)+"_CR.csv")
            }
            else -> {
            }
        }

        showSnackbar("CSV EXPORTED in InternalStorage/Document/Adaptica/SCREENING")
    }

     /**
      * createNewFile leaves an existing file as it is, and the path is returned either way.
      */
     private fun createEmptyFile(path: String, fileName: String): String {
        val file = File(path, fileName)
        file.createNewFile()
        return file.absolutePath
    }

    private fun showSnackbar(message: String) {
        view?.let {
            Snackbar.make(it, message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Returns the first pattern in the list that parses the text without throwing, or "0" when
     * none does; order matters because SimpleDateFormat parses leniently by default and may accept
     * text meant for a later pattern.
     */
    fun findDateFormat(dateString: String): String {
        val dateFormats = arrayOf(
            "yyyy-MM-dd", "yyyy/MM/dd",
            "MM/dd/yyyy", "MM-dd-yyyy", // Aggiungi altri formati qui (mese-giorno-anno)
            "dd-MM-yyyy", "dd/MM/yyyy" // Aggiungi altri formati qui (giorno-mese-anno)
        )

        for (format in dateFormats) {
            try {
                val simpleDateFormat = SimpleDateFormat(format)
                simpleDateFormat.parse(dateString)
                return format
            } catch (e: Exception) {
                // Prosegui con il prossimo formato se il parsing fallisce
            }
        }

        // Se nessun formato corrisponde, restituisce "0"
        return "0"
    }
    /**
     * Result column names appended to every stored file by copyCSVDataToInternalStorage and
     * removed from the CR export.
     */
    fun getRefractionKeys():Array<String>{
        return arrayOf("refraction_exam_id", "refraction_date_time_exam", "sphere_od", "cylinder_od", "axis_od", "",
            "reliability_od", "", "sphere_os", "cylinder_os", "axis_os", "", "reliability_os", "", "pupil_distance",
            "", "gaze_y_od", "", "gaze_y_os", "screening_hyperopia", "screening_myopia", "screening_astigmatism",
        "screening_anisometropia", "screening_anisocoria", "screening_gaze")
    }
    /**
     * Column names appended after the refraction columns and removed from the refraction export.
     */
    fun getCrKeys():Array<String>{
       return arrayOf( "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "")
    }
    /**
     * Writes the loaded rows without the CR columns: the first map holds the output name for each
     * kept key, and each following map holds one row's values for those keys.
     */
    fun exportRefraction(fileName: String){
        val csvData = mutableListOf<Map<String, String>>()
        // The kept keys come from the first loaded row only; keys found only in later rows are not
        // exported.
        val mutableList = csvMap.first().keys.subtract(getCrKeys().toSet())
        val mutableMap = mutableMapOf<String, String>()
        // The refraction id and time columns get the generic names exam_id and date_time_exam in
        // the output; other keys keep their own names.
        for (m in mutableList){
            mutableMap.getOrPut(m, {when(m){
                "refraction_exam_id" -> "exam_id"
                "refraction_date_time_exam" ->  "date_time_exam"
                else -> m
            }
            })
        }
        csvData.add(mutableMap)
        for (c in csvMap) {
            val temp = mutableMapOf<String, String>()
            for (l in c) {
                if (mutableList.contains(l.key)) {
                    temp.getOrPut(l.key, { l.value })
                }
            }
            csvData.add(temp)
        }
        // The file is created in the shared folder before writeMapAsCsv fills it.
        val path: String = getMainPublicDirScreening().absolutePath
        val myFile = createEmptyFile(path, fileName).toFile()
        myFile.writeMapAsCsv(csvData)
    }
    /**
     * Follows the same steps as exportRefraction with the roles swapped: refraction columns are
     * removed, and cr_exam_id and cr_date_time_exam are renamed to exam_id and date_time_exam.
     */
    fun exportCR(fileName: String){
        val csvData = mutableListOf<Map<String, String>>()
        val mutableList =    csvMap.first().keys.subtract(getRefractionKeys().toSet())
        val mutableMap = mutableMapOf<String, String>()
        for (m in mutableList){
            mutableMap.getOrPut(m, {when(m){
                "cr_exam_id" -> "exam_id"
                "cr_date_time_exam" ->  "date_time_exam"
                else -> m
            }
            })
        }
        csvData.add(mutableMap)
        for (c in csvMap) {
            val temp = mutableMapOf<String, String>()
            for (l in c) {
                if (mutableList.contains(l.key)) {
                    temp.getOrPut(l.key, { l.value })
                }
            }
            csvData.add(temp)
        }

        val path: String = getMainPublicDirScreening().absolutePath
        val myFile = createEmptyFile(path, fileName).toFile()
        myFile.writeMapAsCsv(csvData)

    }

}
