/*
 * Shows the saved measurements in a paged, reversed list. The user can filter the list by
 * measurement number from the toolbar search, and tapping an item opens a detail dialog where the
 * measurement can be deleted or its PDF opened. The host activity must implement
 * BrowsingActivityCallback, which supplies the shared BrowsingViewModel and receives system status
 * updates. onStartView has to run before the other hooks, since they all use the lateinit view
 * model. Every list change goes through observeMeasures, which keeps one LiveData in shownMeasures
 * so only the latest query drives the adapter and the empty-state text.
 */
package it.evviria.adaptica.browsing.presentation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.InputType
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.baseadaptica.storage.dir.StorageUtil

import it.evviria.adaptica.baseadaptica.convertStringToResult
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure
import it.evviria.adaptica.baseapp.BaseFragment
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.browsing.R
import it.evviria.utils.ifLet

/**
 * Passed to BrowsingAdapter as its BrowsingAdapterCallback; onMeasureClick and onCrMeasureClick
 * are the overrides it can call.
 */
class BrowsingFragment : BaseFragment(), BrowsingAdapterCallback {
    private lateinit var browseActivityCallback: BrowsingActivityCallback
    private lateinit var browsingViewModel: BrowsingViewModel
    private lateinit var adapter: BrowsingAdapter
    /**
     * Holds the detail dialog built last. The delete and continue handlers read this field when
     * clicked, not when built, so they close whichever dialog was created most recently.
     */
    private var infoDialog: AlertDialog? = null
    /**
     * The LiveData this fragment currently observes for the list; null until the first list is
     * shown.
     */
    private var shownMeasures: LiveData<PagedList<Measure>>? = null

    override fun getLayout(): Int {
        return R.layout.fragment_browsing
    }

    override fun onStartView() {
        // Throws ClassCastException if the hosting activity does not implement
        // BrowsingActivityCallback.
        browseActivityCallback = activity as BrowsingActivityCallback
        browsingViewModel = browseActivityCallback.onGetBrowseViewModel()
    }

    override fun onInitView() {
        adapter = BrowsingAdapter(requireContext(), this@BrowsingFragment)
        requireView().findViewById<RecyclerView> (R.id.recycler_view).apply {
            adapter = this@BrowsingFragment.adapter
            // reverseLayout puts position 0 at the bottom of the list, with later items stacked
            // above it.
            layoutManager = LinearLayoutManager(context).apply {
                stackFromEnd = true
                reverseLayout = true
            }
        }

        // Without this, onCreateOptionsMenu is not called and the search field never appears.
        setHasOptionsMenu(true)
    }

    override fun onStop() {
        super.onStop()
        // Paired with the status request made in onInitObservers, and runs on every stop.
        browsingViewModel.stopListening()
    }

    override fun onInitObservers() {
        // Each StatusData is split into its Wi-Fi, battery and installed-packages fields and
        // handed to the activity; the second lambda is empty, so that branch does nothing here.
        browsingViewModel.statusLiveData.observe(this, { statusData: StatusData ->
            browseActivityCallback.onSystemStatusChanged(statusData.statusWifi,
                statusData.statusBattery, statusData.statusInstalledPackages)
        }, { })

        // Requested after the observer is attached; the answer reaches the activity through
        // statusLiveData.
        browsingViewModel.getStatus()

        // The screen starts with the unfiltered list.
        showAllMeasurements()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_browsing, menu)

        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        // Restricts the keyboard to digits, since the query is parsed as a measurement number; a
        // query that is no number (too long, or pasted text) leaves the list as it is.
        searchView.inputType = InputType.TYPE_CLASS_NUMBER
        searchView.queryHint = getString(R.string.search_by_measurement_number)

        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            // Returning false keeps SearchView's default close behaviour after the full list has
            // been restored.
            override fun onClose(): Boolean {
                showAllMeasurements()
                return false
            }
        })
        // Submit and every text change parse the query the same way. For example, "42" filters to
        // measurement 42, a blank query passes -1 and shows all, and text that is no Long changes
        // nothing.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (!query.isNullOrBlank()) {
                    query.toLongOrNull()?.let { onSearch(it) }
                } else {
                    onSearch(-1)
                }
                // Returning false lets SearchView carry out its default submit action.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (!newText.isNullOrBlank()) {
                    newText.toLongOrNull()?.let { onSearch(it) }
                } else {
                    onSearch(-1)
                }
                return false
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // infoDialog is null until a row is tapped, and the safe call skips it then.
        infoDialog?.ifLet({ it.isShowing }, { it.dismiss() })
    }

    override fun onMeasureClick(measure: Measure) {
        // Inflated with a null parent because the AlertDialog hosts the view.
        val infoDialogView = layoutInflater.inflate(R.layout.dialog_screening_result_from_browsing, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(infoDialogView)

        // For measureId 7 the header reads the localized label followed by ": 7".
        infoDialogView.findViewById<TextView>(R.id.tv_screening_result).text =
                "${getString(R.string.measurement)}: ${measure.measureId}"
        infoDialogView.findViewById<TextView>(R.id.tv_hyperopia_threshold).text = measure.hyperopia
        infoDialogView.findViewById<TextView>(R.id.tv_myopia_threshold).text = measure.myopia
        infoDialogView.findViewById<TextView>(R.id.tv_astigmatism_threshold).text = measure.astigmatism
        infoDialogView.findViewById<TextView>(R.id.tv_anisometropia_threshold).text = measure.anisometropia
        infoDialogView.findViewById<TextView>(R.id.tv_anisocoria_threshold).text = measure.anisocoria
        infoDialogView.findViewById<TextView>(R.id.tv_gaze_threshold).text = measure.gaze

        // convertStringToResult must yield at least six flags. Indexes 0 to 5 map in order to
        // hyperopia, myopia, astigmatism, anisometropia, anisocoria and gaze, with true showing
        // ic_correct and false showing ic_wrong.
        val results = measure.measureResult.convertStringToResult()

        infoDialogView.findViewById<ImageView>(R.id.iv_hyperopia_result).setImageDrawable(ContextCompat.getDrawable(requireContext(),
                if (results[0]) R.drawable.ic_correct else R.drawable.ic_wrong))
        infoDialogView.findViewById<ImageView>(R.id.iv_myopia_result).setImageDrawable(ContextCompat.getDrawable(requireContext(),
                if (results[1]) R.drawable.ic_correct else R.drawable.ic_wrong))
        infoDialogView.findViewById<ImageView>(R.id.iv_astigmatism_result).setImageDrawable(ContextCompat.getDrawable(requireContext(),
                if (results[2]) R.drawable.ic_correct else R.drawable.ic_wrong))
        infoDialogView.findViewById<ImageView>(R.id.iv_anisometropia_result).setImageDrawable(ContextCompat.getDrawable(requireContext(),
                if (results[3]) R.drawable.ic_correct else R.drawable.ic_wrong))
        infoDialogView.findViewById<ImageView>(R.id.iv_anisocoria_result).setImageDrawable(ContextCompat.getDrawable(requireContext(),
                if (results[4]) R.drawable.ic_correct else R.drawable.ic_wrong))
        infoDialogView.findViewById<ImageView>(R.id.iv_gaze_result).setImageDrawable(ContextCompat.getDrawable(requireContext(),
                if (results[5]) R.drawable.ic_correct else R.drawable.ic_wrong))

        // Deleting asks for confirmation first. Yes deletes the measure and reloads the full list,
        // which drops any active search filter. It then closes both the confirmation dialog and
        // this detail dialog.
        infoDialogView.findViewById<ImageView>(R.id.ib_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showConfirmDeleteDialog(requireContext(), getString(R.string.delete), getString(R.string.are_you_sure_to_delete_this_measurement), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        when (which) {
                            // The -1 is for Yes, the -2 is for No
                            DialogInterface.BUTTON_POSITIVE -> {
                                deleteMeasure(measure)
                                showAllMeasurements()
                                dialog?.dismiss()
                                infoDialog?.dismiss()
                            }
                            DialogInterface.BUTTON_NEGATIVE -> {
                                dialog?.dismiss()
                            }
                        }
                    }
                })
            }
        })

        infoDialogView.findViewById<ImageView>(R.id.ib_pdf).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The exam date is passed as the decimal string of examDateLong, the string form
                // openPdf hands to StorageUtil.
                openPdf(measure.measureId, measure.examDateLong.toString())
            }
        })

        infoDialogView.findViewById<Button>(R.id.bt_continue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                infoDialog?.dismiss()
            }
        })

        // Assigned before show, so the handlers above, which read infoDialog at click time, find
        // this dialog.
        infoDialog = builder.create()
        infoDialog?.show()
    }

    /**
     * Here we open a popup in which you can show a more detailed result, here you can also delete the exam
     */
    override fun onCrMeasureClick(measureId: Long, measureDate: String) {
        // Unlike onMeasureClick, only the id and date are known here, so the dialog shows just the
        // header and the actions, and deletion goes by id.
        val infoDialogView = layoutInflater.inflate(R.layout.dialog_cr_measurement_result_browsing, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(infoDialogView)

        // Retrieve the view of the interface we want to change
        val tvMeasureDate = infoDialogView.findViewById<TextView>(R.id.tv_cr_measurement_result)
        tvMeasureDate.text = "${getString(R.string.measurement)}: $measureId"

        // For delete
        infoDialogView.findViewById<ImageView>(R.id.ib_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showConfirmDeleteDialog(requireContext(), getString(R.string.delete), getString(R.string.are_you_sure_to_delete_this_measurement), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        when (which) {
                            // The -1 is for Yes, the -2 is for No
                            DialogInterface.BUTTON_POSITIVE -> {
                                // Deletes by id, since no Measure object is at hand here.
                                deleteMeasure(measureId)
                                showAllMeasurements()
                                dialog?.dismiss()
                                infoDialog?.dismiss()
                            }
                            DialogInterface.BUTTON_NEGATIVE -> {
                                dialog?.dismiss()
                            }
                        }
                    }
                })
            }
        })

        // For pdf
        infoDialogView.findViewById<ImageView>(R.id.ib_pdf).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // measureDate is passed unchanged to the PDF lookup.
                openPdf(measureId, measureDate)
            }
        })

        // Close interface view
        infoDialogView.findViewById<Button>(R.id.bt_continue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                infoDialog?.dismiss()
            }
        })

        infoDialog = builder.create()
        infoDialog?.show()
    }

    /**
     * It retrieves all the measures from the database and shows them
     */
    internal fun showAllMeasurements() = observeMeasures(browsingViewModel.allMeasurePaged).observe(this, Observer<PagedList<Measure>>{
        // A null or empty page list shows the tv_empty text instead of the list.
        if (it == null || it.isEmpty()) {
            hideData()
        } else {
            adapter.submitList(it)
            showData()
        }
    })

    /**
     * Search the exams that match the research criteria and show them
     */
    private fun onSearch(measureId: Long) {
        // -1 means no filter.
        if (measureId != -1L) {
            // The return leaves here, so the full-list call below runs only for -1.
            return observeMeasures(browsingViewModel.getMeasByFilterId(measureId)).observe(this, Observer<PagedList<Measure>>{
                if (it == null || it.isEmpty()) {
                    hideData()
                } else {
                    adapter.submitList(it)
                    showData()
                }
            })
        }
        showAllMeasurements()
    }

    /**
     * Stops following the list shown before, so that a later change to the table cannot bring
     * back an older search (or its empty state) over the newest one.
     */
    private fun observeMeasures(measures: LiveData<PagedList<Measure>>) = measures.also {
        // removeObservers(this) drops only this fragment's observers. When the same LiveData is
        // passed again, for example when showing all twice, its old observer is removed before the
        // new one is added, so just one remains.
        shownMeasures?.removeObservers(this)
        shownMeasures = it
    }

    /**
     * Deletes the given measure through the view model
     */
    private fun deleteMeasure(measure: Measure) {
        browsingViewModel.delete(measure)
    }

    private fun deleteMeasure(measureId: Long) {
        browsingViewModel.delete(measureId)
    }

    /**
     * After either showData or hideData, exactly one of the list and the empty-state text is
     * visible.
     */
    private fun showData() {
        requireView().findViewById<RecyclerView> (R.id.recycler_view).visibility = View.VISIBLE
        requireView().findViewById<TextView> (R.id.tv_empty).visibility = View.GONE
    }

    private fun hideData() {
        requireView().findViewById<RecyclerView> (R.id.recycler_view).visibility = View.GONE
        requireView().findViewById<TextView> (R.id.tv_empty).visibility = View.VISIBLE
    }

    /**
     * Shows the confirmation dialog used before deleting a measurement
     */
    internal fun showConfirmDeleteDialog(context: Context, title: String, msg: String, onClickListener: DialogInterface.OnClickListener): Unit {
        // One listener serves both buttons and tells them apart by which. This dialog is not
        // stored, so onDestroy does not dismiss it.
        AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setIcon(R.drawable.ic_delete_dialog)
                .show()
    }

    private fun openPdf(measureId: Long, measureDate: String) {
        // StorageUtil maps the id and date to a uri, or to null when there is none.
        val uri = StorageUtil.getPdfUriById(measureId, measureDate)

        // When no PDF uri is found for the measurement, or no app can show a PDF, nothing is opened
        // and no message is shown.
        uri?.let {
            // Grants read access to the app's own package. The intent flag below extends read
            // access to the viewer that receives the intent.
            requireContext().grantUriPermission(requireContext().packageName, it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(it, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            try {
                requireContext().startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    companion object {

        /**
         * Takes no arguments, because the fragment gets all its data from the activity's view
         * model.
         */
        fun newInstance(): BrowsingFragment {
            return BrowsingFragment()
        }
    }
}
