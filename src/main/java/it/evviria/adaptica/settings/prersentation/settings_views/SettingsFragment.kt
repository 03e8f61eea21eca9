/*
 * Hosts the settings screen as a tabbed ViewPager of four child fragments: general status, Wi-Fi
 * status, Wi-Fi connect and customization. onStartView gets the activity callback and the shared
 * SettingsViewModel from the host activity, which must implement SettingsActivityCallback.
 * onInitView needs that callback already set, because it hands it to every child fragment.
 * Selecting a tab runs that child's initOperations, and initCompleted swaps the loading progress
 * bar for the settings group. The status and customization children also receive this fragment as
 * their SettingsFragmentCallback, so they can trigger initCompleted themselves.
 */
package it.evviria.adaptica.settings.prersentation.settings_views

import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.viewpager.widget.ViewPager

import com.example.settings.R
import com.google.android.material.tabs.TabLayout

import it.evviria.adaptica.baseapp.BaseFragment
import it.evviria.adaptica.baseapp.onPageSelected
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback
import it.evviria.adaptica.settings.prersentation.SettingsViewModel
import it.evviria.adaptica.settings.prersentation.adapters.ViewPagerFragmentAdapter
import it.evviria.adaptica.settings.prersentation.settings_views.settings_customization.SettingsCustomizationFragment
import it.evviria.adaptica.settings.prersentation.settings_views.settings_status.SettingsStatusFragment
import it.evviria.adaptica.settings.prersentation.settings_views.settings_wifi.SettingsWiFiFragment
import it.evviria.adaptica.settings.prersentation.settings_views.settings_wifi_list.SettingsWiFiListFragment
import it.evviria.utils.ifLet

internal class SettingsFragment : BaseFragment(), SettingsFragmentCallback {

    companion object {
        fun newInstance(): SettingsFragment = SettingsFragment()
    }

    // VM
    private lateinit var settingsViewModel: SettingsViewModel

    // Activity Callback
    private lateinit var settingsActivityCallback: SettingsActivityCallback

    // Fragments
    private lateinit var settingsStatusFragment: SettingsStatusFragment
    private lateinit var settingsWiFiFragment: SettingsWiFiFragment
    private lateinit var settingsWiFiListFragment: SettingsWiFiListFragment
    private lateinit var settingsCustomizationFragment: SettingsCustomizationFragment

    // Adapter
    private lateinit var adapter: ViewPagerFragmentAdapter

    // Dialog dismissed when the fragment stops
    private var dialog: AlertDialog? = null

    override fun getLayout(): Int = R.layout.fragment_settings

    override fun onStartView() {
        // The cast throws ClassCastException if the host activity does not implement
        // SettingsActivityCallback; onInitView relies on this field being set first, since reading
        // a lateinit field before assignment throws.
        settingsActivityCallback = activity as SettingsActivityCallback
        settingsViewModel = settingsActivityCallback.onGetSettingsViewModel()
    }

    /**
     * Page order is fixed by the addFragment calls below; the indices in the page-selected handler
     * must follow that same order, so reordering tabs means updating both.
     */
    override fun onInitView() {

        // Initialize Fragments
        settingsStatusFragment = SettingsStatusFragment.newInstance()
            .apply {
                setCallbacks(
                    settingsActivityCallback = settingsActivityCallback,
                    settingsFragmentCallback = this@SettingsFragment
                )
            }
        // The Wi-Fi fragments take only the activity callback, so unlike the status and
        // customization pages they cannot call initCompleted on this fragment.
        settingsWiFiFragment = SettingsWiFiFragment.newInstance()
            .apply {
                setCallback(settingsActivityCallback = settingsActivityCallback)
            }
        settingsWiFiListFragment = SettingsWiFiListFragment.newInstance()
            .apply {
                setCallback(settingsActivityCallback = settingsActivityCallback)
            }
        settingsCustomizationFragment = SettingsCustomizationFragment.newInstance()
            .apply {
                setCallbacks(
                    settingsActivityCallback = settingsActivityCallback,
                    settingsFragmentCallback = this@SettingsFragment
                )
            }

        // Initialize View Pager Adapter
        adapter =
            ViewPagerFragmentAdapter(childFragmentManager)
                .apply {
                    addFragment(
                        fragment = settingsStatusFragment,
                        title = getString(R.string.general)
                    )
                    addFragment(
                        fragment = settingsWiFiFragment,
                        title = getString(R.string.wi_fi_status)
                    )
                    addFragment(
                        fragment = settingsWiFiListFragment,
                        title = getString(R.string.wi_fi_connect)
                    )
                    addFragment(
                        fragment = settingsCustomizationFragment,
                        title = "Customization"
                    )
                }

        // Create View Pager
        val viewPager = view!!.findViewById<ViewPager>(R.id.vp_settings)
            .apply {

                // Set Adapter
                this.adapter = this@SettingsFragment.adapter
                // With four pages, a limit of 4 exceeds the three neighbours any page can have, so
                // every page stays in memory once created and none is rebuilt when swiping.
                this.offscreenPageLimit =
                    4  // Pages to Remain in memory when Swiped

                // Check Selected View
                onPageSelected {
                    // it is the selected page index, matching the addFragment order: 0 general, 1
                    // Wi-Fi status, 2 Wi-Fi connect, 3 customization; any other index does
                    // nothing.
                    when (it) {

                        // General ---------------------------------------//
                        0 -> {
                            settingsStatusFragment.initOperations()
                        }
                        // Wi-Fi Status ----------------------------------//
                        1 -> {
                            settingsWiFiFragment.initOperations()
                        }
                        // Wi-Fi List  -----------------------------------//
                        2 -> {
                            settingsWiFiListFragment.initOperations()
                        }
                        3 -> {
                            settingsCustomizationFragment.initOperations()
                        }
                    }
                }
            }

        // Set ViewPager with Tab Layout
        view!!.findViewById<TabLayout>(R.id.tab_layout)
            .apply { setupWithViewPager(viewPager) }

        // Initialization Completed
        initCompleted()
    }

    override fun onInitObservers() {}

    override fun onStop() {
        super.onStop()
        dialog?.ifLet({ it.isShowing }, { it.dismiss() })
    }

    // Initialization Completed
    override fun initCompleted() {

        // Hide Loading Progress Bar &
        // Show Settings View
        view!!.findViewById<ProgressBar>(R.id.pb_settings)
            .apply { visibility = View.GONE }
        // Calling initCompleted again only reassigns the same visibilities, so repeated calls from
        // onInitView and child fragments are harmless; view!! throws if this runs after the view
        // is destroyed.
        view!!.findViewById<Group>(R.id.group_settings)
            .apply { visibility = View.VISIBLE }
    }

}
