/*
 * Runs whole measurements through MeasurementActivity, started from home's measure card, and then
 * follows the saved results into BrowsingActivity. A MockWebServer, started once per class,
 * answers the token and AI endpoints. The two system properties holding their URLs point at it for
 * the class and are restored afterwards. measure fills the patient form and waits for the result
 * text, while browse finds a measure by exam date in the paged list and scrolls its row into view.
 * Each test sets the inherited device's fields before calling measure, so home sees them when it
 * connects.
 */
package it.evviria.adaptica.measurement.presentation.measurement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.data.enum_data.MeasureModality
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure
import it.evviria.adaptica.browsing.presentation.BrowsingActivity
import it.evviria.adaptica.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Calendar

/** The 2WIN and CR measurements from the home card against the stand-in 2WIN, to Browse. */
@RunWith(RobolectricTestRunner::class)
class MeasurementJobTest : DeviceTest() {

    /**
     * Static because it is shared by every test of the class: started once in startCloud and shut
     * down once in stopCloud.
     */
    companion object {
        private val cloud = MockWebServer()
        /**
         * Captured before startCloud overwrites them; stopCloud restores an absent value as a
         * fixed localhost URL, because System.setProperty rejects null.
         */
        private val properties = listOf("adaptica.auth.url", "adaptica.app.url").associateWith { System.getProperty(it) }

        /** The AI service answers the pupils only with a token asked for the MACHINE_LEARNING scope. */
        @BeforeClass @JvmStatic
        fun startCloud() {
            // The token endpoint echoes the request's scope value back as the access token, so the
            // ml endpoint can tell from the bearer which scope was asked for. Only the URL-encoded
            // 2windata/ml scope gets the pupil data and any other bearer gets 401. Any other path
            // gets an empty 200.
            cloud.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/oauth2/token" -> MockResponse().setBody("""{"access_token":"${request.body.readUtf8().substringAfter("scope=")}"}""")
                    "/2windata/ml" -> if (request.getHeader("Authorization") == "Bearer 2windata%2Fml")
                        MockResponse().setBody("""{"id":"9","cl":1.5,"kl":2,"nl":3,"cr":4,"kr":5,"nr":6,"nLeft":7,"nRight":8}""")
                    else MockResponse().setResponseCode(401)
                    else -> MockResponse()
                }
            }
            cloud.start()
            // Set after start, because the URLs carry the port the server was given.
            System.setProperty("adaptica.auth.url", cloud.url("/oauth2/").toString())
            System.setProperty("adaptica.app.url", cloud.url("/").toString())
        }

        @AfterClass @JvmStatic
        fun stopCloud() {
            cloud.shutdown()
            properties.forEach { (key, value) -> System.setProperty(key, value ?: "http://localhost:9/") }
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun <T : View> View.find(id: Int): T = findViewById(id)

    /** Home's measure card, then the patient data; returns the measurement once its result shows. */
    private fun measure(afterStart: () -> Unit = {}): MeasurementActivity {
        val home = startConnectedHome().get()
        val card = home.findViewById<View>(R.id.cv_measure)
        // The card is awaited as enabled before the click, since home enables it only after its
        // checks on the connected device.
        waitFor("the measure card") { card.isEnabled }
        card.find<View>(R.id.cardView).performClick()
        val activity = Robolectric.buildActivity(MeasurementActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Runs after setup but before the start button is awaited, so changes it makes, such as a
        // network appearing, happen during the measurement.
        afterStart()
        val screen = activity.window.decorView
        waitFor("the device status") { screen.find<View>(R.id.bt_start).isEnabled }
        screen.find<EditText>(R.id.et_patient_name).setText("Ada Rossi")
        // Born on 1 January eight years before the current year, the patient is always between
        // eight and nine on any day the test runs.
        screen.find<EditText>(R.id.et_patient_date_of_birth).setText("${Calendar.getInstance().get(Calendar.YEAR) - 8}/01/01")
        screen.find<View>(R.id.bt_start).performClick()
        // Safe calls because the result text view may not be in the layout until the result screen
        // shows.
        waitFor("the result") { screen.findViewById<TextView>(R.id.tv_measure_info)?.text?.isNotEmpty() == true }
        return activity
    }

    /** The exam date the result screen shows. */
    private val MeasurementActivity.examDate get() = findViewById<TextView>(R.id.tv_measure_info).text.lines()[1].removePrefix("Date: ")

    /** Browse's list holds the measure of that date; returns it with its row, scrolled into view. */
    private fun browse(date: String): Pair<Measure, View> {
        // A fresh BrowsingActivity built without an intent; its paged list loads asynchronously,
        // so the current list is polled.
        val list = Robolectric.buildActivity(BrowsingActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        val measures = { (list.adapter as PagedListAdapter<*, *>).currentList.orEmpty() }
        // Items of a paged list may be null placeholders, hence the nullable casts.
        waitFor("the saved measure in Browse") { measures().any { (it as Measure?)?.examDate == date } }
        val position = measures().indexOfFirst { (it as Measure?)?.examDate == date }
        list.scrollToPosition(position)
        // The row is laid out only after the scroll, so its holder is polled before its itemView
        // is read.
        waitFor("its row") { list.findViewHolderForAdapterPosition(position) != null }
        return measures()[position] as Measure to list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun measurementIsSavedWithItsReportAndPictureAndItsPupilsGoToTheAiService() {
        // Added before measure starts home, so home sees the package when it checks the device.
        device.installedPackages += 17
        val activity = measure {
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A connected Wi-Fi network and its broadcast arrive after setup, so the activity sees
            // connectivity appear during the run.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        val screen = activity.window.decorView
        assertTrue(screen.find<TextView>(R.id.tv_screening_result).text.contains("Anisocoria > 1.0 mm: refer"))
        // From the ml reply, cl 1.5, kl 2 and nl 3 show as c 1.50, k 2.00 and n 3.00, with nLeft 7
        // in brackets, on the OS line.
        waitFor("the AI pupils") { screen.find<TextView>(R.id.tv_pupils).text.contains("OS: c 1.50, k 2.00, n 3.00 (7)") }

        val date = activity.examDate
        screen.find<View>(R.id.bt_photo_library).performClick()
        waitFor("the photo library") { screen.findViewById<RecyclerView>(R.id.rv_images)?.findViewHolderForAdapterPosition(0) != null }
        val picture = screen.find<RecyclerView>(R.id.rv_images).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Measurement 1, image 9", picture.find<TextView>(R.id.tv_title).text)
        assertEquals(64, (picture.find<ImageView>(R.id.iv_image).drawable as BitmapDrawable).bitmap.width)

        val (measure, row) = browse(date)
        // Every flag passes except the fifth, anisocoria, which matches the refer line asserted
        // above.
        assertEquals("111101", measure.measureResult)
        assertEquals("N. 1", row.find<TextView>(R.id.tv_measurement_id).text)
        row.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ib_pdf).performClick()
        // Read from the application's shadow, which records starts from any context, because
        // browse keeps no reference to its activity.
        val pdf = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", pdf.action to pdf.type)
        // left open: closing the provider's stream needs java.io opened to Robolectric (--add-opens)
        assertTrue(app.contentResolver.openInputStream(pdf.data!!)!!.reader().readText().startsWith("%PDF-"))
    }

    @Test
    fun deviceErrorShowsItsDialog() {
        // This device error code must come back as the "Measure not complete" dialog with the
        // fixation message.
        device.nextMeasureError = 12
        measure()
        waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Measure not complete", dialog.findViewById<TextView>(R.id.alertTitle).text)
        assertEquals("The patient did not fixate the target.", dialog.findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun crMeasurementIsSavedAsACrMeasure() {
        device.installedPackages += 6
        // CR modality is written before home starts, so the measure is saved with ageRange -1 and
        // its row shows CR.
        AdapticaPreferences.writeMeasureModality(MeasureModality.MODALITY_CR_APP)
        val (measure, row) = browse(measure().examDate)
        assertEquals(-1, measure.ageRange)
        assertEquals("CR", row.find<TextView>(R.id.tv_measurement_type).text)
    }

    @Test
    fun aRecreatedMeasurementKeepsTheConfigLoadedLast() {
        val loaded = InputConfigDTO("Bea Neri", "2017/06/11", 2, 0)
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The intent carries the first config, and onConfigFileLoad then replaces it; after
        // recreate the activity must return the later config, not the one from its intent.
        MeasurementActivity.start(caller, InputConfigDTO("Ada Rossi", "2016/05/10", 2, 0))
        val measurement = Robolectric.buildActivity(MeasurementActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        measurement.get().onConfigFileLoad(loaded)
        measurement.recreate()
        assertEquals(loaded, measurement.get().getLastReadInputConfig())
    }
}
