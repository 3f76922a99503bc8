package lansaza.android.app.adapter

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.model.ConfigModel

/** Whether the shop's conditions hold for what a screen shows. */
class ConditionMatcher private constructor() {

    /**
     * True when every condition ({"key", "value"}) matches the product in config.object2: the
     * product's field of that key has that value.
     */
    fun matchesConditions(conditions: JSONArray, config: ConfigModel): Boolean {
        // With no product nothing matches. Keys are the product's field names as Gson writes them.
        val product = JSONObject(Gson().toJson(config.object2 ?: return false))
        // An empty condition list is true. A missing field compares as "", and case is ignored.
        return (0 until conditions.length()).map { conditions.getJSONObject(it) }
            .all { product.optString(it.optString("key")).equals(it.optString("value"), ignoreCase = true) }
    }

    companion object {
        private val instance = ConditionMatcher()

        @JvmStatic
        fun getInstance() = instance
    }
}
