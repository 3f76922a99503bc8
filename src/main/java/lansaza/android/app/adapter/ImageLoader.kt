package lansaza.android.app.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.IOException
import java.net.URL

/**
 * Loads images from the network into views.
 */
object ImageLoader {

    /**
     * Downloads the image at [url] off the main thread and shows it in [view], unless the view has
     * since been given another URL (a recycled row); a failed download leaves the view as it is.
     */
    @JvmStatic
    fun loadImage(context: Context, view: ImageView, url: String?) {
        view.tag = url
        if (url.isNullOrEmpty()) return
        Thread {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
            view.post { if (bitmap != null && view.tag == url) view.setImageBitmap(bitmap) }
        }.start()
    }
}
