/*
 * Shrinks bitmaps for Picasso so they fit a box without changing their proportions.
 */
package privaza.android.baselib

import android.content.Context
import android.graphics.Bitmap
import com.squareup.picasso.Transformation
import kotlin.math.min

/** Scales an image down to fit [width] x [height], keeping its proportions. */
class ImageTransformation(context: Context, private val width: Int, private val height: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // For example, 800x600 into 400x400 gives min(0.5, 0.667) = 0.5, so the result is 400x300;
        // a scale of 1 or more returns the source, so images never grow.
        val scale = min(width.toFloat() / source.width, height.toFloat() / source.height)
        if (scale >= 1f) return source
        // coerceAtLeast(1) keeps a very thin side from being scaled down to 0.
        val scaled = Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
        source.recycle()
        return scaled
    }

    override fun key() = "fit-${width}x$height"
}
