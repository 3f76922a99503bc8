/*
 * Init response with error and status codes, a message, mac_id, and the nested app configuration
 * reaching down through dependency_json to ecomm settings.
 */
package privaza.android.baselib.model

import com.google.gson.annotations.SerializedName

data class InitModel(
    @SerializedName("error") val error: Int? = 0,
    @SerializedName("status") val status: Int? = 0,
    @SerializedName("message") val message: String? = "",
    @SerializedName("mac_id") val macId: String? = "",
    @SerializedName("app") val app: App? = null
)
