/*
 * Exposes the stored measurements to the screening screen as paged live lists and sends deletions
 * to a measure repository, on top of the shared system-status view model. setup builds the
 * repository from the Room database and must run first, because the other members read lateinit
 * properties and throw before it. getStatus asks the inherited command repository for the device
 * status and posts each success or failure into a LiveData that observers read through
 * statusLiveData.
 */
package it.evviria.adaptica.screening.presentation

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.model.repository.MeasureRepository
import it.evviria.adaptica.baseadaptica.storage.db.AdapticaRoomDatabase
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure

/**
 * The ViewModel relative to the Fragment which created from [ScreeningFragment]
 */
class ScreeningViewModel : SystemStatusViewModel() {
    private lateinit var repository: MeasureRepository
    lateinit var allMeasurePaged: LiveData<PagedList<Measure>>
        private set

    /**
     * postValue lets the status callbacks deliver results from any thread.
     */
    private val statusMutableLiveData = MutableLiveData<Result<StatusData>>()
    val statusLiveData : LiveData<Result<StatusData>>
        get() = statusMutableLiveData

    fun setup(application: Application) {
        val measureDao = AdapticaRoomDatabase.getDatabase(application).measureDao()
        repository = MeasureRepository(measureDao)
        // Measures are loaded in pages of 50 from the repository's data source factory as the list
        // scrolls.
        allMeasurePaged = LivePagedListBuilder<Int, Measure>(repository.allMeasurePaged, 50).build()
    }

    fun getMeasByFilterId(measureId: Long): LiveData<PagedList<Measure>> {
        // Each call builds a new LiveData, so every caller that observes it gets its own paged
        // list.
        return LivePagedListBuilder<Int, Measure>(
            repository.getAllContainsId(measureId), 50
        ).build()
    }

    /**
     * Delete a [Measure] from the database.
     *
     * @param measure The [Measure] object relative to the object to delete.
     */
    fun delete(measure: Measure) {
        repository.deleteMeasure(measure)
    }

    /**
     * Delete a [Measure] from the database.
     *
     * @param measureId The unique ID of the [Measure] object to delete.
     */
    fun delete(measureId: Long) {
        repository.deleteMeasure(measureId)
    }


    fun getStatus() {
        commandRepository.getStatus(
            {
                statusMutableLiveData.postValue(Result.success(it))
                // Only package code 17 has an effect: it sets the inherited isAIAvailable flag to
                // true, and nothing here ever sets it back to false.
                for (x in it.statusInstalledPackages) {
                    when (x) {
                        17 -> {
                            isAIAvailable = true
                        }
                    }
                }
            },
            {
                statusMutableLiveData.postValue(Result.failure(it))
            }
        )
    }

}
