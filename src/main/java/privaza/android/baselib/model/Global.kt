/*
 * Holds the global "default_attributes" object, which is nullable like the other models.
 */
package privaza.android.baselib.model

import com.google.gson.annotations.SerializedName

data class Global(
    @SerializedName("default_attributes")
    val defaultAttribute: DefaultAttributes? = null
)
