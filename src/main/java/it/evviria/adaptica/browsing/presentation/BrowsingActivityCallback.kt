/*
 * Lets hosted fragments reach the activity's BrowsingViewModel alongside the status callbacks.
 */
package it.evviria.adaptica.browsing.presentation

import it.evviria.adaptica.baseadaptica.SystemStatusActivityCallback

interface BrowsingActivityCallback : SystemStatusActivityCallback {
    fun onGetBrowseViewModel(): BrowsingViewModel
}
