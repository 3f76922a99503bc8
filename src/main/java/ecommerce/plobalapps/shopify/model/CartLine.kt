package ecommerce.plobalapps.shopify.model

import com.google.gson.annotations.SerializedName

/**
 * A line of the web-view cart: variant, attributes and quantity.
 */
class CartLine {
    /**
     * Reads either key from JSON and always writes variantId.
     */
    @SerializedName(value = "variantId", alternate = ["variant_id"])
    var variantId: String = ""
    var customAttributes: LinkedHashMap<String, String>? = null
    var quantity: Int = 0
}
