package privaza.android.baselib.model

import org.json.JSONObject

/**
 * A sort order the search integration offers: its field (id), label (name) and direction (sort_by).
 */
class SortItems {
    /**
     * All three start empty, so toString always gives JSON with all three keys present.
     */
    var sort_by = ""
    var id = ""
    var name = ""

    /** As JSON, so a list of them reads back as a JSON array. */
    override fun toString(): String = JSONObject().put("id", id).put("name", name).put("sort_by", sort_by).toString()
}
