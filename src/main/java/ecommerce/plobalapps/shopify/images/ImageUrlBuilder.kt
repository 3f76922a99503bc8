package ecommerce.plobalapps.shopify.images

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.CartLineDetailsModel
import java.net.URLDecoder

/**
 * Image addresses sized for the screen, and the discount details of cart lines.
 */
class ImageUrlBuilder(private val context: Context?) {

    /**
     * The shop image at url, asked half the screen wide (the CDN's "_<width>x" size before the
     * file extension); url itself when it has no extension.
     */
    fun buildImageUrl(context: Context?, url: String): String? {
        // Half the screen width in pixels, e.g. 540 on a 1080-pixel-wide screen; with no context
        // at all the url is returned unsized.
        val width = (context ?: this.context)?.resources?.displayMetrics?.widthPixels?.div(2) ?: return url
        val path = url.substringBefore('?')
        val dot = path.lastIndexOf('.')
        // A dot at or before the last slash lies in a directory name or is absent (-1), so the
        // last path segment has no extension to size.
        if (dot <= path.lastIndexOf('/')) return url
        // The dot comes before any '?', so the extension and query are kept: "a/shirt.jpg?v=3"
        // becomes "a/shirt_540x.jpg?v=3".
        return path.substring(0, dot) + "_${width}x" + url.substring(dot)
    }

    /** A shop image ({id, src, created_at, updated_at}) sized for the screen; null without a src. */
    fun parseImageInfo(image: JSONObject): ImageInfo? {
        // optString gives "" for a missing src, so missing and empty are treated alike.
        val src = image.optString("src").takeIf { it.isNotEmpty() } ?: return null
        val info = ImageInfo()
        info.id = image.optString("id")
        info.originalSrc = src
        info.src = buildImageUrl(context, src)
        info.created_at = image.optString("created_at")
        info.updated_at = image.optString("updated_at")
        return info
    }

    /** Each detail ({discountedAmount, title}, title URL-encoded) as the cart shows it. */
    fun buildLineDetails(details: JSONArray): List<CartLineDetailsModel> {
        val models = ArrayList<CartLineDetailsModel>()
        for (i in 0 until details.length()) {
            // Entries that are not objects are skipped.
            val detail = details.optJSONObject(i) ?: continue
            val model = CartLineDetailsModel()
            // URLDecoder also turns '+' into a space.
            model.discountTile = URLDecoder.decode(detail.optString("title"), "UTF-8")
            // A missing or non-numeric amount becomes 0.
            model.discountedAmount = detail.optDouble("discountedAmount", 0.0).toFloat()
            models.add(model)
        }
        return models
    }
}
