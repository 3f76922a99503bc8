/*
 * Carries default attributes for line items and orders as string-keyed maps of untyped values,
 * each nullable.
 */
package privaza.android.baselib.model

import com.google.gson.annotations.SerializedName

data class DefaultAttributes(
    @SerializedName("lineitem_attributes")
    val lineItemAttributes: HashMap<String, Any>? = null,
    @SerializedName("order_attributes")
    val orderAttributes: HashMap<String, Any>? = null
)
