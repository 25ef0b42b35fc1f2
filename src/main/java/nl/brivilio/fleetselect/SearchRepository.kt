/*
 * Contract for a paged search whose outcome arrives through results as a Resource. Extra criteria
 * are held in the LiveData fields and set through the setters before search is called.
 */
package nl.brivilio.fleetselect

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

interface SearchRepository {
    fun search(filter: Map<String, String>?, offset: Int)

    var offset: Int

    var isInitialSearch: Boolean
    val filter: MutableLiveData<HashMap<String, String>>
    val veiling: MutableLiveData<String>
    val objects: MutableLiveData<String>
    val results: LiveData<Resource<HashMap<String, Any>>>

    fun setExcludeIds(excludeIds: String?)

    fun setMineAndSaved(mineAndSaved: Boolean)

    fun setSpider(isSpider: Boolean)
}
