/*
 * Links the dependency JSON to its "ecomm" section, which is null when that key is missing.
 */
package privaza.android.baselib.model

import com.google.gson.annotations.SerializedName

data class DependencyJSON(
    @SerializedName("ecomm")
    val eComm: EComm? = null
)
