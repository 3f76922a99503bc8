package lansaza.android.app.adapter

import android.content.Context

/** Base of the JavaScript bridges the app's web views get. */
open class BaseJsBridge(context: Context)
