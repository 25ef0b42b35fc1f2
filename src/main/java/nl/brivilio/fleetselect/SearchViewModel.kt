package nl.brivilio.fleetselect

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchViewModel(
    private val searchRepository: SearchRepository
) : ViewModel() {
    /**
     * Filter, results, offset and isInitialSearch all read through to the repository; this class
     * keeps no copy.
     */
    val filter: LiveData<HashMap<String, String>>
        get() = searchRepository.filter

    val results: LiveData<Resource<HashMap<String, Any>>>
        get() = searchRepository.results

    var offset: Int
        get() = searchRepository.offset
        set(offset) {
            searchRepository.offset = offset
        }

    val isInitialSearch: Boolean
        get() = searchRepository.isInitialSearch

    /**
     * The initial-search flag, offset and filter are stored in the repository before the search
     * is launched, so they already describe this request when results arrive.
     */
    fun getResultsForFilter(filter: HashMap<String, String>?, offset: Int, initialSearch: Boolean) {
        searchRepository.isInitialSearch = initialSearch
        searchRepository.offset = offset
        searchRepository.filter.value = filter
        // Loading at once: a screen that starts observing now must not get the last search's
        // result (the repository is shared), e.g. open a stale single result's detail.
        (searchRepository.results as MutableLiveData).value = Resource.Loading()

        viewModelScope.launch(Dispatchers.IO) {
            searchRepository.search(filter, offset)
        }
    }

    fun setExcludeIds(excludeIds: String?) {
        searchRepository.setExcludeIds(excludeIds)
    }

    fun setMineAndSaved(mineAndSaved: Boolean) {
        searchRepository.setMineAndSaved(mineAndSaved)
    }

    fun setObjects(objectsFilter: String?) {
        searchRepository.objects.value = objectsFilter
    }

    fun setVeiling(veilingFilter: String?) {
        searchRepository.veiling.value = veilingFilter
    }

    fun setSpider(isSpider: Boolean) {
        searchRepository.setSpider(isSpider)
    }
}
