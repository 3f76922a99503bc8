/*
 * Exposes the e-commerce section's "settings" object, which may be null.
 */
package privaza.android.baselib.model

import com.google.gson.annotations.SerializedName

data class EComm(
    @SerializedName("settings")
    val settings: Settings? = null
)
