package privaza.android.baselib

import android.content.Context
import com.squareup.picasso.Picasso

/** The app's image loader. */
object PicassoProvider {
    @JvmStatic
    fun with(context: Context): Picasso = Picasso.with(context)
}
