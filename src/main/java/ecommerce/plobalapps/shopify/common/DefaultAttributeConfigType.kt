/*
 * Gson type token for LinkedHashMap<String, Any>, which keeps JSON key order.
 */
package ecommerce.plobalapps.shopify.common

import com.google.gson.reflect.TypeToken

import java.util.LinkedHashMap

class DefaultAttributeConfigType :
    TypeToken<LinkedHashMap<String, Any>>()
