package ecommerce.plobalapps.shopify.model

import com.google.gson.annotations.SerializedName

/** A web view's change of the cart: the lines it adds, changes and removes. */
class CartUpdate {
    /**
     * The web view's JSON keys are add, update and delete.
     */
    @SerializedName("add")
    var addItems = ArrayList<CartLine>()
    @SerializedName("update")
    var updateItems = ArrayList<CartLine>()
    @SerializedName("delete")
    var deleteItems = ArrayList<CartLine>()
}
