package it.evviria.adaptica.screening.presentation

import it.evviria.adaptica.baseadaptica.SystemStatusActivityCallback

/**
 * Interface of Callback to set on the Activity which contains the Screening fragment
 */
interface ScreeningActivityCallback: SystemStatusActivityCallback {
    /**
     * Get the ViewModel relative to the [ScreeningViewModel]
     *
     * @return [ScreeningViewModel]: ViewModel
     */
    fun onGetScreeningViewModel(): ScreeningViewModel
}
