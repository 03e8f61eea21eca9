/*
 * Drives BrowsingActivity end to end under Robolectric. Three measures are saved through
 * MeasureStorage, and the browse card on a connected home starts the activity. The test checks row
 * order, search filtering, the detail dialog and its PDF intent, and deletion from that dialog.
 * The rows helper sorts the visible RecyclerView children by their top edge, so its order is
 * screen order, not child order. open and confirmDelete work by visible text and through the
 * latest dialog, so each step depends on the dialog the step before it showed.
 */
package it.evviria.adaptica.browsing.presentation

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure
import it.evviria.adaptica.browsing.R
import it.evviria.adaptica.measurement.utils.MeasureStorage
import it.evviria.adaptica.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Browse, from the home card: the measures the app saved, listed, searched, shown, opened and deleted. */
@RunWith(RobolectricTestRunner::class)
class BrowsingTest : DeviceTest() {

    /**
     * The last argument is both the ordering value and part of the exam-date text; passing
     * ageRange -1 is how the CR measure is made, and its row shows "CR".
     */
    private fun measure(id: Long, ageRange: Int, date: Long, result: String = "111111") =
        Measure(id, ageRange, 0, "day $date", "H$id", "M", "A", "AM", "AC", "G", result, date)

    /** The rows on screen, top first: number and type. */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }.sortedBy { it.top }.map {
        "${it.findViewById<TextView>(R.id.tv_measurement_id).text} ${it.findViewById<TextView>(R.id.tv_measurement_type).text}"
    }

    /**
     * Clicks the first laid-out row whose number text equals the given string exactly; it throws
     * NoSuchElementException if that row is not on screen.
     */
    private fun RecyclerView.open(row: String) = (0 until childCount).map { getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tv_measurement_id).text == row }.performClick()

    /**
     * Opens the confirmation from the detail dialog's delete button, then presses the positive
     * button of whatever dialog is now the latest.
     */
    private fun AlertDialog.confirmDelete() {
        findViewById<View>(R.id.ib_delete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun listsSearchesShowsOpensAndDeletesSavedMeasures() {
        // dated after any other test's measures, so they head the list
        val future = 4_000_000_000_000
        MeasureStorage.save(measure(7770001, 2, future + 1), listOf("first"))
        MeasureStorage.save(measure(7770002, -1, future + 3), listOf("cr"))
        MeasureStorage.save(measure(7770003, 0, future + 2, "011111"), listOf("second"))

        val home = startConnectedHome()
        home.get().findViewById<View>(R.id.cv_browse).findViewById<View>(R.id.cardView).performClick()
        // The intent home started is captured before home is paused and stopped, then used to
        // build the browse activity.
        val started = shadowOf(home.get()).nextStartedActivity
        home.pause().stop()
        val browse = Robolectric.buildActivity(BrowsingActivity::class.java, started).setup().get()
        val list = browse.findViewById<RecyclerView>(R.id.recycler_view)
        // Dates future+3, future+2 and future+1 give the order 7770002, 7770003, 7770001.
        waitFor("the saved measures, newest first") {
            list.rows().take(3) == listOf("N. 7770002 CR", "N. 7770003 Measurement: BINOCULAR", "N. 7770001 Measurement: BINOCULAR")
        }
        val search = shadowOf(browse).optionsMenu.findItem(R.id.search).actionView as SearchView
        // With submit false the query text changes without a search submission, and the list
        // filters on the text change.
        search.setQuery("7770003", false)
        waitFor("the match") { list.rows() == listOf("N. 7770003 Measurement: BINOCULAR") }
        // a number too long for a measure number leaves the list as it is
        search.setQuery("777000399999999999999", false)
        assertEquals(listOf("N. 7770003 Measurement: BINOCULAR"), list.rows())

        list.open("N. 7770003")
        val detail = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("H7770003", detail.findViewById<TextView>(R.id.tv_hyperopia_threshold)!!.text)
        // 7770003's result string 011111 starts with 0, so hyperopia gets the wrong icon while
        // myopia, the second flag, gets the correct one.
        assertEquals(R.drawable.ic_wrong, shadowOf(detail.findViewById<ImageView>(R.id.iv_hyperopia_result)!!.drawable).createdFromResId)
        assertEquals(R.drawable.ic_correct, shadowOf(detail.findViewById<ImageView>(R.id.iv_myopia_result)!!.drawable).createdFromResId)
        detail.findViewById<View>(R.id.ib_pdf)!!.performClick()
        val report = shadowOf(browse).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", report.action to report.type)
        // The URI is read back through the content resolver and must begin with the PDF file
        // signature.
        assertEquals("%PDF", browse.contentResolver.openInputStream(report.data!!)!!.reader().readText().take(4))
        // without an app that shows PDFs nothing opens
        shadowOf(browse.application).checkActivities(true)
        detail.findViewById<View>(R.id.ib_pdf)!!.performClick()
        assertNull(shadowOf(browse).nextStartedActivity)
        shadowOf(browse.application).checkActivities(false)

        // a deletion shows the whole list again
        detail.confirmDelete()
        // With 7770003 deleted, the remaining two head the list again and the detail dialog has
        // closed.
        waitFor("the measure deleted") { list.rows().take(2) == listOf("N. 7770002 CR", "N. 7770001 Measurement: BINOCULAR") && !detail.isShowing }
        list.open("N. 7770002")
        (ShadowDialog.getLatestDialog() as AlertDialog).confirmDelete()
        waitFor("the CR measure deleted") { list.rows().first() == "N. 7770001 Measurement: BINOCULAR" }

        search.setQuery("7770002", false)
        // 7770002 has been deleted, so this search matches nothing and the empty text becomes
        // visible.
        waitFor("the empty text") { browse.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
    }
}
