package it.evviria.adaptica.browsing.presentation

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

//ViewModel to allow data to survive configuration changes such as screen rotations
class BrowsingViewModel : SystemStatusViewModel() {

    // The BrowsingActivity doesn't need to interact directly with the repository.
    // Instead, it gets the measures through the ViewModel as a paged LiveData,
    // so the UI can observe it and update only when the data changes.
    lateinit var allMeasurePaged: LiveData<PagedList<Measure>>
        private set

    private lateinit var repository: MeasureRepository

    private val statusMutableLiveData = MutableLiveData<Result<StatusData>>()
    val statusLiveData: LiveData<Result<StatusData>> = statusMutableLiveData

    // Creates the repository and the paged list of all measures.
    fun setup(application: Application) {
        val measureDao = AdapticaRoomDatabase.getDatabase(application).measureDao()
        repository = MeasureRepository(measureDao)
        val factory = repository.allMeasurePaged
        // Loads the full measure list 50 items per page.
        allMeasurePaged = LivePagedListBuilder(factory, 50).build()
    }

    //Paged list of the measures matching the given measure id
    fun getMeasByFilterId(measureId: Long): LiveData<PagedList<Measure>> {
        // Needs setup to have run first. Each call builds a new LiveData, so callers must observe
        // the returned instance and drop the old one.
        val factory = repository.getAllContainsId(measureId)
        return LivePagedListBuilder(factory, 50).build()
    }

    fun delete(measure: Measure) {
        repository.deleteMeasure(measure)
    }

    fun delete(measureId: Long) {
        repository.deleteMeasure(measureId)
    }

    fun getStatus(){
        commandRepository.getStatus(
            {
                // postValue works from any thread. Posts made in quick succession may reach
                // observers only as the last value.
                statusMutableLiveData.postValue(Result.success(it))
                it.statusInstalledPackages.forEach { n ->
                    if(n.toInt() == 17) {
                        isAIAvailable = true
                    }
                }
            },
            {
                // Failures reach observers as Result.failure; AI availability is left as it was.
                statusMutableLiveData.postValue(Result.failure(it))
            }
        )
    }
}
