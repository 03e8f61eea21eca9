package it.evviria.adaptica.presentation.views.home

import android.widget.ImageView
import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.R
import it.evviria.adaptica.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home's device jobs against the stand-in 2WIN. */
@RunWith(RobolectricTestRunner::class)
class HomeDeviceTest : DeviceTest() {

    private fun ImageView.shows(res: Int) = shadowOf(drawable).createdFromResId == res

    @Test
    fun reconnectsToTheLastPairedDeviceAndShowsItsStatus() {
        val home = startConnectedHome().get()
        waitFor("the status icons") {
            home.findViewById<ImageView>(R.id.iv_battery).shows(R.drawable.ic_battery_80) &&
                home.findViewById<ImageView>(R.id.iv_bluetooth).shows(R.drawable.ic_bluetooth_connected)
        }
    }
}
