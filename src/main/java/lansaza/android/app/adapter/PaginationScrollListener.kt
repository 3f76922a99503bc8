package lansaza.android.app.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page once a list is scrolled to its last row, unless a page is loading or the
 * last page is shown.
 */
abstract class PaginationScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val count = layoutManager.itemCount
        // An empty list asks for nothing. This runs on every scroll at the end, so isLoading must
        // turn true as soon as loadNextPage starts, or the same page is asked for again.
        if (count > 0 && !isLoading() && !isLastPage() && layoutManager.findLastVisibleItemPosition() >= count - 1) {
            loadNextPage()
        }
    }

    /**
     * True stops any further page requests.
     */
    abstract fun isLastPage(): Boolean

    abstract fun isLoading(): Boolean

    abstract fun loadNextPage()
}
