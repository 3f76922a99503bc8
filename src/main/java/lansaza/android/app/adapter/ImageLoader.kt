package lansaza.android.app.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.shopify.buy3.Storefront
import org.json.JSONObject
import privaza.android.baselib.customView.DotProgressBar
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
    fun loadImage(context: Context, view: ImageView, url: String?) = load(view, url) {}

    /** As loadImage, with [progress] shown until the download ends. */
    @JvmStatic
    fun loadImageWithProgress(context: Context, view: ImageView, url: String?, progress: DotProgressBar) {
        progress.visibility = View.VISIBLE
        load(view, url) { progress.visibility = View.GONE }
    }

    private fun load(view: ImageView, url: String?, done: () -> Unit) {
        // The tag is set first, so only the view's latest URL is shown. An empty URL also makes
        // older pending loads get dropped.
        view.tag = url
        // With no URL, done runs at once and the image is left as it is.
        if (url.isNullOrEmpty()) return done()
        // Each image is loaded on its own new thread.
        Thread {
            val bitmap = try {
                // Undecodable data also gives a null bitmap, so it counts as a failed download.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
            // Back on the view's thread. done runs even when the load failed or was replaced, so
            // the progress bar always hides.
            view.post {
                if (bitmap != null && view.tag == url) view.setImageBitmap(bitmap)
                done()
            }
        }.start()
    }

    /** Readies an image view for a load: the progress bar shows until the image comes. */
    @JvmStatic
    fun prepareImageView(context: Context, image: ImageView, progress: DotProgressBar) {
        // The old image is cleared, so a recycled row shows none while it loads.
        image.setImageDrawable(null)
        progress.visibility = View.VISIBLE
    }

    /** The metafields (namespace and key) the settings objects name. */
    @JvmStatic
    fun getMetafieldIdentifiers(settings: ArrayList<JSONObject>): ArrayList<Storefront.HasMetafieldsIdentifier> {
        val ids = ArrayList<Storefront.HasMetafieldsIdentifier>()
        // Entries missing either namespace or key are skipped.
        for (json in settings) if (json.has("namespace") && json.has("key")) ids.add(Storefront.HasMetafieldsIdentifier(json.getString("namespace"), json.getString("key")))
        return ids
    }

    /** A dialog that cannot be cancelled, with progress dots and [message], for the caller to show. */
    @JvmStatic
    fun createProgressDialog(activity: Activity, message: String, inflater: LayoutInflater): AlertDialog {
        val content = LinearLayout(inflater.context)
        // Padding is in pixels.
        content.setPadding(48, 48, 48, 48)
        content.addView(DotProgressBar(activity))
        content.addView(TextView(activity).apply { text = message; setPadding(32, 0, 0, 0) })
        // Back and outside touches do not close it, so the caller must dismiss it.
        return AlertDialog.Builder(activity).setView(content).setCancelable(false).create()
    }
}
