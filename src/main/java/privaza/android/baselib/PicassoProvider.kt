package privaza.android.baselib

import android.content.Context
import com.squareup.picasso.Picasso

/**
 * The app's one Picasso, kept for the application it was made for (a new application gets its own).
 */
object PicassoProvider {

    private var picasso: Picasso? = null
    private var app: Context? = null

    @JvmStatic
    @Synchronized
    fun with(context: Context): Picasso {
        // Compared by identity: any other application context builds a new Picasso in place of the
        // kept one.
        if (picasso == null || app !== context.applicationContext) {
            app = context.applicationContext
            picasso = Picasso.Builder(context).build()
        }
        return picasso!!
    }
}
