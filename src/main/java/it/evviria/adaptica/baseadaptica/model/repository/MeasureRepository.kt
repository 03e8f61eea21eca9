/*
 * Fronts MeasureDao. Lists come as paged DataSource factories that are read on demand. Insert and
 * both deletes are queued through executeInBackground and return before the database changes.
 */
package it.evviria.adaptica.baseadaptica.model.repository

import androidx.paging.DataSource
import it.evviria.adaptica.baseadaptica.storage.db.dao.MeasureDao
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure
import it.evviria.utils.executeInBackground

/**
 * The saved measures: paged queries for the lists, writes run in the background.
 */
class MeasureRepository(private val measureDao: MeasureDao) {

    /**
     * The factory is fetched once, when the repository is constructed.
     */
    val allMeasurePaged: DataSource.Factory<Int, Measure> = measureDao.getAllMeasurePaged()

    fun getAllContainsId(measureId: Long): DataSource.Factory<Int, Measure> = measureDao.getAllContainsId(measureId)

    fun insert(measure: Measure) {
        executeInBackground { measureDao.insert(measure) }
    }

    fun deleteMeasure(measure: Measure) {
        executeInBackground { measureDao.delete(measure) }
    }

    /**
     * Deletes by number alone, so the caller needs no Measure object.
     */
    fun deleteMeasure(measureId: Long) {
        executeInBackground { measureDao.deleteById(measureId) }
    }
}
