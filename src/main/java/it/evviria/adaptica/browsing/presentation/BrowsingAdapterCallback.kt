package it.evviria.adaptica.browsing.presentation

import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure

//Lets BrowsingAdapter report clicks on a measure to its owner

interface BrowsingAdapterCallback {
    /**
     * CR-mode items report only their id and date; other items report the whole Measure.
     */
    fun onCrMeasureClick(measureId: Long, measureDate: String)
    fun onMeasureClick(measure: Measure)
}
