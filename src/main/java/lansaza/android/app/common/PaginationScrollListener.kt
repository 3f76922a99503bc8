package lansaza.android.app.common

import androidx.recyclerview.widget.RecyclerView
import privaza.android.baselib.customView.PALinearLayoutManager

/**
 * Asks for the next page once a list is scrolled to its last row, unless a page is loading or
 * there are no more pages.
 */
abstract class PaginationScrollListener(private val layoutManager: PALinearLayoutManager) : RecyclerView.OnScrollListener() {

    /**
     * RecyclerView also calls onScrolled with dx and dy of 0 after a layout changes the visible
     * range, so a first page too short to scroll still asks for the next one.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val count = layoutManager.itemCount
        // The count > 0 check stops an empty list from loading: findLastVisibleItemPosition gives
        // -1 there, and -1 >= 0 - 1 holds. With 20 rows, seeing row 19 is enough, since 19 >= 19.
        if (count > 0 && !isLoading() && hasMorePages() && layoutManager.findLastVisibleItemPosition() >= count - 1) {
            loadNextPage()
        }
    }

    abstract fun hasMorePages(): Boolean

    /**
     * Must stay true from the start of loadNextPage until its page arrives, or every later scroll
     * callback asks for the same page again.
     */
    abstract fun isLoading(): Boolean

    abstract fun loadNextPage()
}
