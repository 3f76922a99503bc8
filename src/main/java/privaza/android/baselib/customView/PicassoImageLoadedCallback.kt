package privaza.android.baselib.customView

import com.squareup.picasso.Callback

/** A Picasso load's outcome, for an image shown with a progress bar. */
abstract class PicassoImageLoadedCallback(val progressBar: DotProgressBar?) : Callback
