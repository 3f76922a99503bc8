package ecommerce.plobalapps.shopify.common

import android.content.Context
import com.shopify.buy3.Storefront.AttributeInput
import com.shopify.buy3.Storefront.CartBuyerIdentityInput
import com.shopify.buy3.Storefront.CartDiscountCodesUpdatePayload
import com.shopify.buy3.Storefront.CartDiscountCodesUpdatePayloadQueryDefinition
import com.shopify.buy3.Storefront.CartLineInput
import com.shopify.buy3.Storefront.CartLineUpdateInput
import com.shopify.buy3.Storefront.CartQueryDefinition
import com.shopify.buy3.Storefront.CountryCode
import com.shopify.buy3.Storefront.MutationQuery.CartDiscountCodesUpdateArgumentsDefinition
import ecommerce.plobalapps.shopify.ShopConstants
import ecommerce.plobalapps.shopify.buy3.mapper.CartMapper
import ecommerce.plobalapps.shopify.buy3.model.Customer
import org.json.JSONArray
import org.json.JSONException
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant

class CartService {

    private var utility: Utility? = null
    private var queryDef: CartQueryDefinition? = null
    private val mContext: Context
    private var sdkUtility: SDKUtility? = null
    var context: Context? = null
    private val localCart: LocalCart?


    /**
     * An input object that represents a customer’s information.
     */
    private fun getCartBuyerIdentityUpdateInput(customer: Customer?): CartBuyerIdentityInput {
        val cartBuyerIdentityInput = CartBuyerIdentityInput()
        // A null customer clears the email and access token rather than leaving them unset, which
        // detaches the buyer identity from the cart.
        if (customer != null) {
            cartBuyerIdentityInput.email = customer.email
            cartBuyerIdentityInput.setCustomerAccessToken(customer.accessToken?.token)
        } else {
            cartBuyerIdentityInput.email = null
            cartBuyerIdentityInput.setCustomerAccessToken(null)
        }

        // The country code is sent only when a selected currency with a country code exists;
        // otherwise it is cleared explicitly, so the cart falls back to no buyer country.
        if (AppConfig.instance.selectedCurrency != null
            && AppConfig.instance.selectedCurrency.countryCode != null
        ) {
            cartBuyerIdentityInput.setCountryCode(
                CountryCode.fromGraphQl(
                    AppConfig.instance
                        .selectedCurrency.countryCode
                )
            )
        } else {
            cartBuyerIdentityInput.setCountryCode(null)
        }
        return cartBuyerIdentityInput
    }

    /**
     * Updates the discountcodes applied to the cart.
     *
     * @param checkoutId  The ID of the cart.
     * @param couponCodes The array of Coupons which need to be applied.
     * @return the updated cart, or the repository's result when it is not an update payload.
     */
    suspend fun executeCartCouponUpdate(checkoutId: String?, couponCodes: List<String>?): Any? {
        val networkRepository = getNetworkRepository()
        val checkoutIdValue = com.shopify.a.a.e(checkoutId)

        val cartDiscountCodesUpdateArgumentsDefinitionq1 = CartDiscountCodesUpdateArgumentsDefinition { args -> args.discountCodes(couponCodes) }

        val payloadQueryDefinition1 = CartDiscountCodesUpdatePayloadQueryDefinition { query ->
            query.cart(queryDef)
                .userErrors { q -> q.message().code() }
        }

        val cartData = networkRepository.updateCartDiscountCodes(checkoutIdValue, cartDiscountCodesUpdateArgumentsDefinitionq1, payloadQueryDefinition1)
        var result: Any? = cartData
        // Only an update payload is mapped and stored, both in the SDK cart and in the local cart
        // and database. Any other result, such as an error object, is returned to the caller
        // unchanged.
        if (cartData is CartDiscountCodesUpdatePayload) {
            val payload = cartData
            payload.cart
            val updatedCart = CartMapper.mapCart(payload.cart)
            result = updatedCart
            sdkUtility?.setCart(updatedCart)
            updateInLocalCartAndDB(updatedCart)
            val userErrors = payload.userErrors
            // User errors are recorded after the cart is stored, so the local cart holds both the
            // updated cart and the error messages.
            if (userErrors != null) {
                updateErrorInLocalCart(userErrors)
            }
        }
        return result
    }


    private fun getCartLineInputArray(shoppingCartItems: List<ShoppingCartItem>): List<CartLineInput> {
        // Only the first element of the default attribute config is used, as the pricing key-value
        // map. With no context, null is passed and the lines carry only their own attributes.
        val default = if(context != null) context?.let { defaultAttributeConfig(it) } else null
        return getCartLineInput(default?.first, shoppingCartItems)
    }

    private fun getCartLineUpdateInputArray(shoppingCartItems: List<ShoppingCartItem>): List<CartLineUpdateInput> {
        val default =  if(context != null) context?.let {  defaultAttributeConfig(it) } else null
        return getCartLineUpdateInput(default?.first, shoppingCartItems)
    }

    fun getAttributes(
        triorPricingKeyValue: HashMap<String, Any>?,
        shoppingCartItem: ShoppingCartItem,
    ): MutableList<AttributeInput> {
        val attributeList = ArrayList<AttributeInput>()
        val customAttributes: HashMap<String?, Any?> = HashMap()
        if (triorPricingKeyValue != null) {
            customAttributes.putAll(triorPricingKeyValue)
        }
        if (shoppingCartItem!!.customAttributes != null && shoppingCartItem.customAttributes!!.size > 0) {
            val keys: Iterator<String> = shoppingCartItem.customAttributes!!.keys.iterator()
            while (keys.hasNext()) {
                val key = keys.next()
                // The hide_from_display key is merged rather than overwritten. The item's own JSON
                // array is extended with the entries from the pricing map, and the key is then
                // removed from the map so the loop below does not add it twice. The pricing map's
                // value for this key must be an ArrayList, or the cast throws.
                if (customAttributes!!.isNotEmpty() && customAttributes.containsKey(key) &&
                    key.equals("hide_from_display", ignoreCase = true)) {
                    val hide_from_display: JSONArray = JSONArray(shoppingCartItem.customAttributes!![key])
                    val iterator: MutableIterator<*> = (customAttributes[key] as ArrayList<*>).iterator()
                    while (iterator.hasNext()) {
                        hide_from_display.put(iterator.next())
                    }
                    attributeList.add(AttributeInput(key, hide_from_display.toString()))
                    customAttributes.remove(key)
                } else {
                    // For any other key, the item's value is used, and a matching key in the
                    // pricing map is not removed. The same key can therefore appear twice in the
                    // attribute list.
                    attributeList.add(AttributeInput(key, shoppingCartItem.customAttributes!![key]))
                }
            }
        }

        // Pricing-map entries that the item did not already consume are appended after the item's
        // own attributes, converted to strings.
        if (customAttributes!!.isNotEmpty()) {
            val keys: Iterator<String?> = customAttributes!!.keys.iterator()
            while (keys.hasNext()) {
                val key = keys.next()
                val `object` = customAttributes!![key]

                try {
                    attributeList.add(AttributeInput(key, `object`.toString()))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return attributeList
    }

    private fun getCartLineInput(
        triorPricingKeyValue: HashMap<String, Any>?,
        shoppingCartItems: List<ShoppingCartItem>,
    ): List<CartLineInput> {
        val cartLineInputs = ArrayList<CartLineInput>()
        var i = 0
        while (i < shoppingCartItems.size) {
            val cartLineItem = shoppingCartItems[i]
            val cartLineItemId = cartLineItem!!.cartLineItemId
            // Only lines without a cart line ID and still for sale become add inputs; lines that
            // already have an ID belong to the update path, so an item is never sent both as an
            // add and as an update.
            if ((cartLineItemId == null || cartLineItemId.length == 0) && cartLineItem!!.isAvailableForSale) {
                val cartLineInput = CartLineInput(
                    com.shopify.a.a.e(
                        IDutility.getEndPointwithID("gid://shopify/ProductVariant/", cartLineItem.variant_id).trim { it <= ' ' }
                    )
                )
                cartLineInput.quantity = cartLineItem.quantity
                if (cartLineItem.selling_plan_id != null && cartLineItem.selling_plan_id!!.isNotEmpty()) {
                    // The selling plan ID may arrive either as a full global ID or as a bare ID. A
                    // bare ID is prefixed with the SellingPlan endpoint first, so both forms
                    // produce the same input.
                    if (cartLineItem.selling_plan_id!!.contains("gid://shopify/SellingPlan/")) {
                        cartLineInput.sellingPlanIdInput = com.shopify.a.a.f.a(com.shopify.a.a.e(cartLineItem.selling_plan_id))
                    } else {
                        val selling_plan_id = cartLineItem.selling_plan_id as String
                        val selling_plan_idbyID = selling_plan_id.let {
                            IDutility.getEndPointwithID("gid://shopify/SellingPlan/",
                                it
                            )
                        }
                        cartLineInput.sellingPlanIdInput = com.shopify.a.a.f.a(com.shopify.a.a.e(selling_plan_idbyID))
                    }

                }
                val attributeList = getAttributes(triorPricingKeyValue, cartLineItem)
                if (attributeList.isNotEmpty()) {
                    cartLineInput.setAttributes(attributeList)
                }
                cartLineInputs.add(cartLineInput)
            }
            i++
        }
        return cartLineInputs
    }

    private fun getCartLineUpdateInput(
        triorPricingKeyValue: HashMap<String, Any>?,
        shoppingCartItems: List<ShoppingCartItem>,
    ): List<CartLineUpdateInput> {
        val cartLineUpdateInputs: MutableList<CartLineUpdateInput> = ArrayList<CartLineUpdateInput>()
        for (i in shoppingCartItems.indices) {
            val cartLineItem = shoppingCartItems[i]
            var cartLineItemId = cartLineItem!!.cartLineItemId
            if (cartLineItemId == null || cartLineItemId.length == 0) {
                cartLineItemId = ""
            } else {
                cartLineItemId = cartLineItem.cartLineItemId
            }
            // Lines without a cart line ID are skipped here; they can only be sent through the add
            // path.
            if (cartLineItemId.length > 0) {
                val cartLineUpdateInput = CartLineUpdateInput(com.shopify.a.a.e(cartLineItemId))
                // Buy X get Y lines are capped by the stock left after the lines that are not being updated
                if(isBuy1Get1ItemPresent(cartLineItem.variant_id)){
                    // When a Buy X get Y line's stepper was not clicked, no quantity is set on the
                    // update input, so the server keeps the line's current quantity.
                    if(cartLineItem.isStepperClicked){
                        val totalQuantity  = getQuantityTotalForBxGy(shoppingCartItems)
                        // A variantAvailableQuantity of -1 or less means no stock limit is
                        // applied. The cap compares the summed Buy X get Y quantity, not just this
                        // line's quantity, because these lines share one variant's stock.
                        if(cartLineItem.variantAvailableQuantity > -1 && totalQuantity > cartLineItem.variantAvailableQuantity){
                            // Worked number: with 10 in stock and 4 held by lines whose stepper
                            // was not clicked, this line is set to 6. The result is not clamped,
                            // so it can be zero or negative if the other lines already exceed the
                            // stock.
                            val availableQty  = cartLineItem.variantAvailableQuantity - getNotUpdatedBxGyQuantity(shoppingCartItems)
                            cartLineUpdateInput.quantity = availableQty
                        }else{
                            cartLineUpdateInput.quantity = cartLineItem.quantity

                        }
                    }
                }else{
                    if(cartLineItem.isStepperClicked){
                        if(cartLineItem.variantAvailableQuantity > -1 && cartLineItem.quantity > cartLineItem.variantAvailableQuantity){
                            cartLineUpdateInput.quantity = cartLineItem.variantAvailableQuantity
                        }else{
                            cartLineUpdateInput.quantity = cartLineItem.quantity
                        }
                    }else
                        cartLineUpdateInput.quantity = cartLineItem.quantity
                }
                if (cartLineItem.selling_plan_id != null && cartLineItem.selling_plan_id!!
                        .isNotEmpty()
                ) {
                    if (cartLineItem.selling_plan_id!!.contains("gid://shopify/SellingPlan/")) {
                        cartLineUpdateInput.sellingPlanIdInput = com.shopify.a.a.f.a(com.shopify.a.a.e(cartLineItem.selling_plan_id))
                    } else {
                        cartLineUpdateInput.sellingPlanIdInput = com.shopify.a.a.f.a(com.shopify.a.a.e(cartLineItem.selling_plan_id?.let { IDutility.getEndPointwithID("gid://shopify/SellingPlan/", it) }))
                    }
                }
                val attributeList = getAttributes(triorPricingKeyValue, cartLineItem)
                if (attributeList.isNotEmpty()) {
                    cartLineUpdateInput.attributes = (attributeList)
                }
                cartLineUpdateInputs.add(cartLineUpdateInput)
            }
        }
        return cartLineUpdateInputs
    }

    fun handleOrderDetailRequest(itemList: ArrayList<ShoppingCartItem>?): ArrayList<OrderDetailsItemModel> {
        val orderDetailsItemModelList = ArrayList<OrderDetailsItemModel>()
        try {
            orderDetailsItemModelList.clear()
            val totalAndSubtotal = OrderDetailsItemModel()
            val discount = OrderDetailsItemModel()
            val taxAmount = OrderDetailsItemModel()
            totalAndSubtotal.name = mContext.getString(ShopConstants.ActionCodes.subtotalTitle)
            discount.name = mContext.getString(ShopConstants.ActionCodes.discountTitle)
            discount.setIsAdd(false)
            totalAndSubtotal.setIsAdd(true)
            taxAmount.setIsAdd(true)
            // An empty or null list still produces the subtotal and discount rows, with zero
            // amounts, so the summary always has the same leading rows.
            if (itemList != null && itemList.size > 0) {
                var totalPrice = 0.0f
                var discountAmount = 0.0f
                var subTotal = 0.0f
                var subtotalFEP = 0.0f
                val cartItemsCount = itemList.size
                for (count in 0 until cartItemsCount) {
                    val cartItem = itemList[count]
                    val productModel = cartItem!!.product
                    val variant = utility?.getVariantByVariantId(cartItem.variant_id, cartItem.product.variantList)
                    // Items whose variant cannot be found in their product's variant list add
                    // nothing to any of the totals.
                    if (variant != null) {
                        val resultSet = calculateTotalAndDiscountForOrderDetails(cartItem, variant, productModel!!)
                        discountAmount += resultSet!![0]
                        totalPrice += resultSet!![1]
                        subTotal += resultSet!![2]
                        subtotalFEP += resultSet!![3]
                    }
                }
                // A discount applied outside the line items is added once, on top of the per-line
                // sum.
                discountAmount += getExternalDiscountApplied()
                addOrderDetailsItem(discountAmount, totalPrice, subTotal, subtotalFEP, totalAndSubtotal, discount, orderDetailsItemModelList, taxAmount)
            } else {
                displayEmptyShoppingCartOrderDetails(totalAndSubtotal, discount, orderDetailsItemModelList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return orderDetailsItemModelList
    }

    private fun addOrderDetailsItem(discountAmt: Float, totalPrice: Float, subTotal: Float, subtotalFEP: Float, totalAndSubtotal: OrderDetailsItemModel, discount: OrderDetailsItemModel, orderDetailsItemModelList: ArrayList<OrderDetailsItemModel>, taxAmount: OrderDetailsItemModel) {
        // The displayed subtotal is the larger of the sum at original prices and the sum at sale
        // prices, so the discount row is shown against the undiscounted amount.
        if (totalPrice > subTotal) {
            totalAndSubtotal.setAmount(totalPrice)
        } else totalAndSubtotal.setAmount(subTotal)
        discount.setAmount(discountAmt)
        orderDetailsItemModelList.add(totalAndSubtotal)
        // The extra-price row appears only when auto-selected item prices sum above zero. It sits
        // between the subtotal and discount rows.
        if (subtotalFEP > 0) {
            orderDetailsItemModelList.add(setExtraPriceOrderModel(subtotalFEP))
        }
        orderDetailsItemModelList.add(discount)
        // The tax row can be suppressed with the hide_tax_manually_on_cart preference; otherwise
        // it is added only when the local cart reports tax above zero.
        val prefs = getMainSharedPreferences()!!
        val hideTax = prefs.getBoolean("hide_tax_manually_on_cart", false)
        if (!hideTax) {
            createTotalTaxAmountForOrderDetails(taxAmount, orderDetailsItemModelList)
        }
    }

    @Throws(JSONException::class)
    private fun calculateTotalAndDiscountForOrderDetails(cartItem: ShoppingCartItem, variant: Variant, productModel: ProductModel): Array<Float> {
        var finalPrice: Float = variant.getPrice()
        var totalfinalPrice: Float = finalPrice * cartItem.quantity.toFloat()
        var totalPrice = 0.0f
        val originalPrice = variant.getOriginal_price()
        // Worked number: with a price of 8, an original price of 10 and a quantity of 3, the total
        // is 30 and the sale-price total is 24. If no extra or subscription discount applies, the
        // discount is 6.
        finalPrice = if (originalPrice > 0 && originalPrice > finalPrice) {
            (originalPrice * cartItem.quantity.toFloat()).also {
                totalPrice = totalPrice + it
            }
        } else {
            (finalPrice * cartItem.quantity.toFloat()).also {
                totalPrice = totalPrice + it
            }
        }
        var parchadeAmt: Float = fetchSubscriptionDiscount(cartItem, variant)
        val discountResultSet = calculateExtraDiscount(cartItem, productModel, 0f, 0f)
        val discount = discountResultSet!!.first
        val autoSelectCartItemPrice = discountResultSet!!.second
        // A positive extra discount replaces both the subscription discount and the price
        // difference. The price difference is used only when the original price total exceeds the
        // sale-price total.
        if (discount!! > 0) {
            parchadeAmt = discount
        } else {
            if (totalPrice > totalfinalPrice) {
                parchadeAmt = totalPrice - totalfinalPrice
            }
        }
        return arrayOf(parchadeAmt, totalPrice, totalfinalPrice, autoSelectCartItemPrice)
    }

    private fun createTotalTaxAmountForOrderDetails(taxAmount: OrderDetailsItemModel, orderDetailsItemModelList: ArrayList<OrderDetailsItemModel>) {
        taxAmount.setName(mContext.getString(ShopConstants.ActionCodes.taxTitle))
        if (localCart != null) {
            val shopifyTax = localCart.getTotalTaxAmount()
            if (shopifyTax != null && shopifyTax.toFloat() > 0) {
                taxAmount.setAmount(shopifyTax.toFloat())
                orderDetailsItemModelList.add(taxAmount)
            }
        }
    }

    private fun displayEmptyShoppingCartOrderDetails(
        totalAndSubtotal: OrderDetailsItemModel,
        discount: OrderDetailsItemModel,
        orderDetailsItemModelList: ArrayList<OrderDetailsItemModel>
    ) {
        totalAndSubtotal.setAmount(0f)
        discount.setAmount(0f)
        orderDetailsItemModelList.add(totalAndSubtotal)
        orderDetailsItemModelList.add(discount)
    }

}
