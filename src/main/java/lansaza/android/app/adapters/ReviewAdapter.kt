/*
 * Lays out review rows first and then footerCount footer rows, choosing each row's view type by
 * its position. Review rows are inflated from review_item and filled from ReviewlistModel. Footer
 * rows wrap footerView, whose text is managed by whoever owns it.
 */
package lansaza.android.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lansaza.android.app.R
import privaza.android.baselib.model.integrations.ReviewlistModel

/**
 * A product's reviews, one row each, followed by footerCount rows of the footer view (its loading
 * and end-of-list text); without fullText a review's text is cut to three lines.
 */
class ReviewAdapter(
    private val footerView: View,
    private val context: Context,
    private val reviews: List<ReviewlistModel>,
    private val footerCount: Int,
    private val fullText: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ReviewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rating: RatingBar = view.findViewById(R.id.review_item_rating)
        val title: TextView = view.findViewById(R.id.review_item_title)
        val content: TextView = view.findViewById(R.id.review_item_content)
        val author: TextView = view.findViewById(R.id.review_item_author)
    }

    class FooterHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Example: with 5 reviews and footerCount 1 there are 6 items, and position 5 is the footer.
     * With footerCount 0 the list ends at the last review.
     */
    override fun getItemCount(): Int = reviews.size + footerCount

    /**
     * Any position at or past reviews.size is a footer, so the footer always comes after the
     * reviews.
     */
    override fun getItemViewType(position: Int): Int = if (position < reviews.size) 0 else 1

    /**
     * Footer holders use footerView itself instead of inflating a new layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 1) FooterHolder(footerView)
        else ReviewHolder(LayoutInflater.from(context).inflate(R.layout.review_item, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows need no binding here.
        if (holder !is ReviewHolder) return
        val review = reviews[position]
        // A review with no score shows zero stars.
        holder.rating.rating = (review.score ?: 0).toFloat()
        holder.title.text = review.title
        holder.content.text = review.content
        // Int.MAX_VALUE removes the line limit when fullText is set; otherwise the text stops at
        // three lines.
        holder.content.maxLines = if (fullText) Int.MAX_VALUE else 3
        // created_at is an ISO timestamp; its date part is shown.
        holder.author.text = review.display_name + " · " + review.created_at.substringBefore('T')
    }
}
