/*
 * Holds one billing address as immutable string fields; Serializable lets it travel in Intent
 * extras or Bundles.
 */
package ecommerce.plobalapps.shopify.buy3.model

import java.io.Serializable

data class BillingAddress(
        val id:String,
        val address1: String,
        val address2:String,
        val phone:String,
        val company:String,
        val firstName:String,
        val lastName:String,
        val zip:String,
        val country:String,
        val city:String,
        val provience:String
):Serializable
