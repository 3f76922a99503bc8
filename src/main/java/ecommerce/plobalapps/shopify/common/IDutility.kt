/*
 * Joins a base URL and an ID into one endpoint string.
 */
package ecommerce.plobalapps.shopify.common

import kotlin.text.Regex

object IDutility {

    @JvmStatic
    fun getEndPointwithID(baseUrlQL: String, id: String): String {
        var EndPoint = (baseUrlQL + id).trim { it <= ' ' }
        // Trim only clears the ends, so this also removes newlines inside.
        EndPoint = EndPoint.replace(Regex("\n"), "")
        return EndPoint
    }
}
