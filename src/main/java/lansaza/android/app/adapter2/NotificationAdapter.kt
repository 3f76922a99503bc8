/*
 * Shows a paged list of notifications with an optional footer row at the end. Notifications are
 * added with addNotification or addNotifications. showLoadingFooter and showEndFooter append an
 * empty NotificationModel and set a flag, and while either flag is set getItemViewType treats the
 * last position as the footer. The footer then shows either a dot progress bar or an end-of-list
 * message, depending on endFooter. removeFooter drops the last entry and clears only
 * loadingFooter. Item clicks are forwarded to the listener with the position the row was bound at.
 */
package lansaza.android.app.adapter2

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import lansaza.android.app.R
import lansaza.android.app.adapter.ImageLoader

import privaza.android.baselib.NotificationModel
import privaza.android.baselib.listeners.RecyclerViewClickListener
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.RelativeTimeFormatter


class NotificationAdapter(private val mContext: Context,
                          private val recyclerViewClickListener: RecyclerViewClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The two view types returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    private val VIEW_TYPE_ITEM = 1
    private val VIEW_TYPE_FOOTER = 2
    /**
     * Holds both real notifications and footer placeholders, so an adapter position is the same as
     * an index into this list.
     */
    private val notificationModels = ArrayList<NotificationModel>()

    /**
     * Set by showLoadingFooter and cleared by removeFooter; while it is true, the last position is
     * rendered as the footer.
     */
    private var loadingFooter: Boolean = false
    /**
     * Once showEndFooter sets this, nothing in this class clears it. The footer then shows the end
     * message instead of the progress bar.
     */
    private var endFooter: Boolean = false


    private val analyticsTracker: AnalyticsTracker
    private var imageHeight: Int

    init {
        analyticsTracker = AnalyticsTracker.getInstance(mContext.applicationContext)
        // Half the screen width; for example, 1080 px gives 540 px. bind subtracts the
        // top_margin_15 dimension from this to get the image height.
        imageHeight = (analyticsTracker.getScreenWidth() / 2)
    }



    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        // Starts with the item layout and replaces it with the home_page_footer layout when the
        // view type is the footer.
        var viewHolder: RecyclerView.ViewHolder =
            NotificationViewHolder(inflater.inflate(R.layout.notification_line_item,
                viewGroup, false))
        if (viewType == VIEW_TYPE_FOOTER) {
            viewHolder = FooterViewHolder(inflater.inflate(R.layout.home_page_footer,
                viewGroup, false))
        }

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Works out the type again from the position, so this binds the same kind of holder that
        // onCreateViewHolder built.
        val viewType = getItemViewType(position)
        if (viewType == VIEW_TYPE_ITEM) {
            val holder = viewHolder as NotificationViewHolder
            val mc = notificationModels[position]
            holder.bind(mc, position, mContext)
        } else if (viewType == VIEW_TYPE_FOOTER) {
            val holder = viewHolder as FooterViewHolder
            if (endFooter) {
                holder.showEnd(position, mContext)
            } else {
                holder.showLoading(position, mContext)
            }
        }
    }

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(
            notificationModel: NotificationModel,
            position: Int,
            context: Context
        ) {

            itemView.findViewById<TextView>(R.id.titleText).text = notificationModel.title
            itemView.findViewById<TextView>(R.id.messageText).text = notificationModel.message


            // The position is captured when the row is bound, and the listener receives that
            // value.
            itemView.findViewById<ConstraintLayout>(R.id.itemLayout).setOnClickListener { view -> onItemClick(view, position) }

            // TextUtils.isEmpty is true for both null and "", so in either case the image is
            // hidden.
            if (!TextUtils.isEmpty(notificationModel.image_url)) {
                itemView.findViewById<ImageView>(R.id.itemImage).visibility =
                    View.VISIBLE
                // Sets the image height to half the screen width minus the top margin.
                itemView.findViewById<ImageView>(R.id.itemImage).layoutParams.height =
                    imageHeight - context.resources.getDimension(R.dimen.top_margin_15).toInt()
                ImageLoader.loadImage(
                    mContext, itemView.findViewById(R.id.itemImage),
                    notificationModel.image_url
                )
            } else {
                itemView.findViewById<ImageView>(R.id.itemImage).visibility =
                    View.GONE
            }

            // Only positive timestamps are shown. The timestamp is passed to the relative-time
            // formatter as a string.
            if (notificationModel.timestamp > 0) {

                itemView.findViewById<TextView>(R.id.timeText).text =
                    RelativeTimeFormatter.getInstance().format(
                        this@NotificationAdapter.mContext,
                        notificationModel.timestamp.toString()
                    )
                itemView.findViewById<TextView>(R.id.timeText).visibility = View.VISIBLE
            } else
                itemView.findViewById<TextView>(R.id.timeText).visibility = View.GONE


        }

        private fun onItemClick(view: View, position: Int) {
            recyclerViewClickListener.onClicked(view, position)
        }
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(position: Int, context: Context) {
            itemView.findViewById<DotProgressBar>(R.id.home_screen_collections_popular_product_progress).visibility =
                View.VISIBLE
        }

        fun showEnd(position: Int, context: Context) {
            itemView.findViewById<DotProgressBar>(R.id.home_screen_collections_popular_product_progress).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.home_screen_collections_popular_product_ends_textview).visibility = View.VISIBLE
            // Reads the string through the outer adapter's mContext, which an inner class can
            // reach.
            itemView.findViewById<TextView>(R.id.home_screen_collections_popular_product_ends_textview).text = mContext.getString(
                            R.string.notifications_list_end
                        )
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last index can be the footer, and only while one of the flags is set. For
        // example, with 10 entries and loadingFooter set, position 9 is the footer and positions 0
        // to 8 are items.
        return if (position == notificationModels.size - 1 && loadingFooter) {
            VIEW_TYPE_FOOTER
        } else if (position == notificationModels.size - 1 && endFooter) {
            VIEW_TYPE_FOOTER
        } else {
            VIEW_TYPE_ITEM
        }
    }


    override fun getItemCount(): Int {
        // Gives the list size, which includes any footer placeholder, and 0 for an empty list.
        return if (notificationModels.size > 0) {
            notificationModels.size
        } else {
            0
        }
    }

    fun addNotification(mc: NotificationModel) {
        notificationModels.add(mc)
        // Notifies one insertion at the new last index. addNotifications therefore sends one
        // notification for each element rather than one for the whole range.
        notifyItemInserted(notificationModels.size - 1)
    }

    fun addNotifications(mcList: List<NotificationModel>) {
        for (mc in mcList) {
            addNotification(mc)
        }
    }

    fun showLoadingFooter() {
        loadingFooter = true
        // The placeholder's type string is not read by this adapter; the footer is chosen only by
        // the flag and by the placeholder being last.
        val model = NotificationModel()
        model.type = "footer_loader"
        addNotification(model)
    }

    fun showEndFooter() {
        endFooter = true
        val model = NotificationModel()
        model.type = "footer_message"
        addNotification(model)
    }

    fun removeFooter() {
        // Removes whatever entry is currently last, so call it only while the loading placeholder
        // is last. An empty list gives position -1, and getNotification throws for it.
        loadingFooter = false
        val position = notificationModels.size - 1
        if (getNotification(position) != null) {
            notificationModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Reads straight from the list, so an index outside 0 until size throws
     * IndexOutOfBoundsException.
     */
    fun getNotification(position: Int): NotificationModel {
        return notificationModels[position]
    }

}
