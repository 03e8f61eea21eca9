/*
 * View model that adds one nullable input config to SystemStatusViewModel. Because it is retained
 * across configuration changes, the config MeasurementActivity stores survives recreation.
 */
package it.evviria.adaptica.measurement.presentation.measurement

import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO

class MeasurementViewModel : SystemStatusViewModel() {

    private var lastFetchedInputConfig: InputConfigDTO? = null

    fun getLastFetchedInputConfig() = lastFetchedInputConfig

    fun setLastFetchedInputConfig(lastFetchedInputConfig: InputConfigDTO?) {
        this.lastFetchedInputConfig = lastFetchedInputConfig
    }
}
