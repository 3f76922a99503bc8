/*
 * Gson type token so JSON arrays parse as ArrayList<Any>.
 */
package ecommerce.plobalapps.shopify.common

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class HideFromDisplayType : TypeToken<ArrayList<Any>>()
