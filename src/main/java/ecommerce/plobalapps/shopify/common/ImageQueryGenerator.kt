package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.util.Log
import com.shopify.buy3.Storefront

/**
 * Builds the image part of storefront queries, sized for the screen.
 */
object ImageQueryGenerator {

    /**
     * crop cuts the image to the box from its centre; widthOnly bounds the width alone and keeps the
     * image's own proportions.
     */
    @JvmStatic
    fun imageTransformInput(crop: Boolean, widthOnly: Boolean, maxHeight: Int, maxWidth: Int): Storefront.ImageTransformInput {
        val input = Storefront.ImageTransformInput().setMaxWidth(maxWidth)
        // With widthOnly there is no height bound, so the image keeps its own proportions.
        if (!widthOnly) input.setMaxHeight(maxHeight)
        if (crop) input.setCrop(Storefront.CropRegion.CENTER)
        return input
    }

    /**
     * Images half the screen wide, in their own proportions; tag names the screen in the log.
     */
    @JvmStatic
    fun getImageQuery(context: Context, tag: String): Storefront.ImageQueryDefinition {
        // Half the screen width in pixels; a 1080-pixel-wide screen asks for 540. The value is
        // passed as both bounds, but widthOnly drops the height.
        val width = context.resources.displayMetrics.widthPixels / 2
        Log.d(tag, "images $width px wide")
        return Storefront.ImageQueryDefinition { query ->
            query.id().url { arguments -> arguments.transform(imageTransformInput(false, true, width, width)) }.altText()
        }
    }

    /**
     * The image as stored, untransformed.
     */
    @JvmStatic
    fun constructImageRequest(query: Storefront.ImageQuery) {
        // No transform argument, so the url is the stored image.
        query.id().url().altText()
    }
}
