/*
 * A Robolectric shadow swaps LanguageUtils.changeAppLanguage for a method that stores the language
 * in a static field. A TestScheduler installed as the computation scheduler holds the one-second
 * delay until the test advances it by hand. The test picks a row, confirms, checks the stored
 * preference and that nothing was applied yet, closes the dialog, drains the main looper, then
 * advances time and expects the captured code. The order matters: advancing time before the close
 * would not show that the call survives the dialog being closed.
 */
package it.evviria.adaptica.settings.prersentation.dialog

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.settings.R
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.data.enum_data.LanguageConfig
import it.evviria.adaptica.baseadaptica.utils.LanguageUtils
import it.evviria.adaptica.dialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.TimeUnit

/**
 * The language dialog stores the pick and, a second on, hands its locale to LanguageUtils, which
 * ends the process, even when the dialog was closed meanwhile; here the computation scheduler is
 * held and that call is captured instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SwitchLanguageDialogTest.CapturedLanguage::class], instrumentedPackages = ["it.evviria.adaptica.baseadaptica.utils.LanguageUtils"])
class SwitchLanguageDialogTest {

    /**
     * Shadow methods replace real ones only in classes Robolectric instruments, which is why the
     * Config lists LanguageUtils under instrumentedPackages.
     */
    @Implements(LanguageUtils::class)
    class CapturedLanguage {
        @Implementation
        @Suppress("UNUSED_PARAMETER")
        fun changeAppLanguage(activity: AppCompatActivity, language: String, cls: Class<*>?) {
            applied = language
        }

        companion object {
            /**
             * The field is static so that the shadow instance, which Robolectric creates, and the
             * test can share it.
             */
            var applied: String? = null
        }
    }

    /**
     * The initialiser runs when JUnit creates the test instance, before the test method, so every
     * Schedulers.computation() call made by the dialog returns this held scheduler.
     */
    private val time = TestScheduler().also { scheduler -> RxJavaPlugins.setComputationSchedulerHandler { scheduler } }

    @After
    fun releaseScheduler() = RxJavaPlugins.reset()

    @Test
    fun thePickIsStoredThenItsLocaleApplied() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        SwitchLanguageDialog.newInstance().show(host.supportFragmentManager, "language")
        val list = host.dialog<SwitchLanguageDialog>("language").requireView().findViewById<RecyclerView>(R.id.rv_language)
        // The click uses the enum ordinal as the child index, which needs the rows laid out in
        // enum order.
        list.getChildAt(LanguageConfig.ITALIANO.ordinal).performClick()
        list.rootView.findViewById<View>(R.id.bt_confirm).performClick()

        assertEquals(LanguageConfig.ITALIANO, AdapticaPreferences.readLanguage())
        // Null here shows that the delayed work is still waiting on the held scheduler.
        assertNull(CapturedLanguage.applied)
        list.rootView.findViewById<View>(R.id.iv_close_dialog).performClick()
        // Idling lets work posted by the close click finish before time moves on.
        shadowOf(Looper.getMainLooper()).idle()
        time.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals("it", CapturedLanguage.applied)
    }
}
