package privaza.android.baselib.customView

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** A grid of [spanCount] columns. */
class PAGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
