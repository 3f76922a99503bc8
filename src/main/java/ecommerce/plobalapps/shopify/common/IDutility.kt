package ecommerce.plobalapps.shopify.common

import kotlin.text.Regex

object IDutility {

    @JvmStatic
    fun getEndPointwithID(baseUrlQL: String, id: String): String {
        // trim drops every leading and trailing character up to space, including newlines and
        // tabs.
        val EndPoint = (baseUrlQL + id).trim { it <= ' ' }
        // the result of this replacement is not used
        EndPoint.replace(Regex("\n"), "")
        return EndPoint
    }
}
