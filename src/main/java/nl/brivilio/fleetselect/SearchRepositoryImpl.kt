/*
 * Runs the search through FleetApi: search posts Loading and turns the filter map and this
 * repository's own criteria into flat query parameters. It then adds credentials and sends the
 * request to the endpoint named by the config's searchFS key. handleResponse posts an Error for
 * any status other than ok. Otherwise it stores the veilingList, clears FleetApi's favourite and
 * bid caches and posts Success. Results are written with postValue, so search may run off the main
 * thread, as the view model runs it on Dispatchers.IO.
 */
package nl.brivilio.fleetselect

import android.content.Context
import androidx.lifecycle.MutableLiveData
import org.json.JSONArray
import java.util.Hashtable

class SearchRepositoryImpl(private val context: Context) : SearchRepository {
    override var offset: Int = 0
    override val filter = MutableLiveData<HashMap<String, String>>()
    override val veiling = MutableLiveData<String>()
    override val objects = MutableLiveData<String>()
    override val results: MutableLiveData<Resource<HashMap<String, Any>>> = MutableLiveData()
    override var isInitialSearch: Boolean = true
    private val limit: Int = 20
    private var mineAndSaved: Boolean = false
    private var spider: Boolean = false
    /**
     * Set only through the setters and read inside search, so a change takes effect on the next
     * call.
     */
    private var excludeIds: String? = null

    override fun search(filter: Map<String, String>?, offset: Int) {
        results.postValue(Resource.Loading())

        val queryMap = HashMap<String, String>()
        queryMap["limit"] = limit.toString()

        // Each filter entry is copied only when it is present and non-empty, so a cleared field
        // sends no parameter rather than an empty one.
        if (filter?.get("merk") != null && filter["merk"] != "") {
            queryMap["merk"] = filter["merk"]!!
        }
        if (filter?.get("model") != null && filter["model"] != "") {
            queryMap["model"] = filter["model"]!!
        }
        if (filter?.get("brandstof") != null && filter["brandstof"] != "") {
            queryMap["brandstof"] = filter["brandstof"]!!
        }

        // A veiling set on the repository takes precedence, and the filter's veiling and
        // veiling_date are then both ignored.
        if (!veiling.value.isNullOrEmpty()) {
            queryMap["veiling"] = veiling.value!!
        } else {
            if (filter?.get("veiling") != null && filter["veiling"] != "") {
                queryMap["veiling"] = filter["veiling"]!!
            }
            if (filter?.get("veiling_date") != null && filter["veiling_date"] != "") {
                queryMap["veiling_date"] = filter["veiling_date"]!!
            }
        }
        if (filter?.get("kenteken") != null && filter["kenteken"] != "") {
            queryMap["kenteken"] = filter["kenteken"]!!
        }
        if (filter?.get("vestiging") != null && filter["vestiging"] != "") {
            queryMap["vestiging"] = filter["vestiging"]!!
        }
        if (filter?.get("car_age") != null && filter["car_age"] != "") {
            // The range string is split into two bounds, read as carAge[0] and carAge[1]. The
            // kilometre range below uses the same parser.
            val carAge = UiHelper.parseDateRange(filter["car_age"])
            queryMap["car_age_vanaf"] = carAge[0]
            queryMap["car_age_tot"] = carAge[1]
        }
        if (filter?.get("soort") != null && filter["soort"] != "") {
            queryMap["soort"] = filter["soort"]!!
        }
        if (filter?.get("kleur") != null && filter["kleur"] != "") {
            queryMap["kleur"] = filter["kleur"]!!
        }
        if (filter?.get("transmissie") != null && filter["transmissie"] != "") {
            queryMap["transmissie"] = filter["transmissie"]!!
        }
        if (filter?.get("kilometerstand") != null && filter["kilometerstand"] != "") {
            val kmRange = UiHelper.parseDateRange(filter["kilometerstand"])
            // Both bounds lose their thousands dots and the km suffix. For example, "10.000 km"
            // becomes "10000 km" and then "10000".
            kmRange[0] = Regex("\\.").replace(kmRange[0], "") // Remove .
            kmRange[1] = Regex("\\.").replace(kmRange[1], "") // Remove .
            kmRange[0] = Regex(" km").replace(kmRange[0], "") // Remove km
            kmRange[1] = Regex(" km").replace(kmRange[1], "") // Remove km
            queryMap["kilometerstand_vanaf"] = kmRange[0]
            queryMap["kilometerstand_tot"] = kmRange[1]
        }

        // The page start comes from the offset argument, not the offset property. With limit 20,
        // an offset of 40 asks for the third page.
        queryMap["startAt"] = offset.toString()

        if (spider) {
            queryMap["spider"] = "1"
        }
        if (!excludeIds.isNullOrEmpty()) {
            queryMap["excludeIds"] = excludeIds!!
        }
        if (mineAndSaved) {
            queryMap["mijnBiedingenEnBewaard"] = "1"
        }

        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The sort preference names the query parameter itself, which is sent with value 1. When
        // it is unset, sortAsc is stored so later searches reuse it.
        var sortKey = settings.getString("sortKey", "") ?: ""
        if (sortKey.isEmpty()) {
            val editor = settings.edit()
            sortKey = "sortAsc"
            editor.putString("sortKey", "sortAsc")
            editor.apply()
        }
        queryMap[sortKey] = "1"

        // A non-empty objects value adds function=retrieveObjects together with that value, on top
        // of all the other parameters.
        if (!objects.value.isNullOrEmpty()) {
            queryMap["function"] = "retrieveObjects"
            queryMap["objects"] = objects.value!!
        }
        if (filter?.get("only_recent") != null && filter["only_recent"] == "1") {
            queryMap["recent"] = "1"
        }

        // Tracking joins merk and the filter's own startAt entry, not the offset, with "#". For
        // example, merk X with no startAt gives "X#".
        val merk = filter?.get("merk") ?: ""
        val startAt = filter?.get("startAt") ?: ""
        FleetApi.trackEvent(context, "Search", "Fields", "$merk#$startAt")

        FleetApi.addCredentials(context, queryMap)
        FleetApi.sendRequestFromMap(
            context,
            null,
            { data: HashMap<String, Any>, statusCode: Int ->
                handleResponse(data, statusCode)
            },
            queryMap,
            0,
            FleetApi.getConfig(context).optString("searchFS"),
            null
        )
    }

    override fun setExcludeIds(excludeIds: String?) {
        this.excludeIds = excludeIds
    }

    override fun setMineAndSaved(mineAndSaved: Boolean) {
        this.mineAndSaved = mineAndSaved
    }

    override fun setSpider(isSpider: Boolean) {
        this.spider = isSpider
    }

    /**
     * Any status other than ok ends here with an Error holding that status string, such as
     * invalidCredentials. In that case the veiling list and caches stay untouched.
     */
    private fun handleResponse(data: HashMap<String, Any>, statusCode: Int) {
        // Handle error cases first
        if ((data["status"] as String) != "ok") {
            if ((data["status"] as String) == "invalidCredentials") {
                results.postValue(Resource.Error("invalidCredentials"))
            } else {
                results.postValue(Resource.Error(data["status"] as String))
            }
            return
        }

        // Process veilingList data
        if (data.containsKey("veilingList")) {
            val veilingList = data["veilingList"] as JSONArray
            val veilingListList = ArrayList<Map<String, String?>>()
            val len = veilingList.length()
            for (i in 0 until len) {
                // Entries that are not JSON objects are skipped. Each object becomes a map of its
                // keys to values read as strings through optString.
                val item = veilingList.optJSONObject(i)
                if (item != null) {
                    val it = item.keys()
                    val veilingItem = Hashtable<String, String?>()
                    while (it.hasNext()) {
                        val key = it.next()
                        veilingItem[key] = item.optString(key)
                    }
                    veilingListList.add(veilingItem)
                }
            }
            FleetApi.setVeilingList(veilingListList)
        }

        // Reset label caches on success
        FleetApi.favoritesByCarId = null
        FleetApi.bidCarIds = null

        results.postValue(Resource.Success(data))
    }
}
