/*
 * Shows a signed-in customer's orders in a paged RecyclerView, and opens a login screen first when
 * no customer is signed in. Each page comes from a CustomerOrdersTask. Its callback stores a value
 * to send with the next request, sets the last-page flag, and either creates the OrdersAdapter or
 * appends to it. The scroll listener reads the isLoading and isLastPage flags and calls loadOrders
 * for further pages, while refresh resets those flags, the stored value and the adapter so the
 * next response starts a new list. Results from the details screen either patch one row in place
 * or, through needsRefresh, cause a full reload in onResume.
 */
package lansaza.android.app.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lansaza.android.app.MyApplication
import lansaza.android.app.R
import lansaza.android.app.activities.LoginActivity
import lansaza.android.app.activities.MyOrdersDetailsActivity
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.adapter.ImageLoader
import lansaza.android.app.adapter.PaginationScrollListener
import lansaza.android.app.databinding.FragmentMyOrdersBinding
import com.squareup.picasso.Picasso
import ecommerce.plobalapps.shopify.api.CustomerOrdersTask
import ecommerce.plobalapps.shopify.buy3.model.Customer.Order
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility
import java.text.SimpleDateFormat
import privaza.android.baselib.PicassoProvider
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ImageConfigModel
import privaza.android.baselib.prefs.AppConfig

class MyOrdersFragment : BaseAppFragment() {
    /**
     * As an object, its layout id is shared by every instance of this fragment and outlives any
     * one of them. getItemViewType reads it: "1" gives the standard row, "2" the alternate row,
     * and any other value the standard row.
     */
    object LayoutIdHolder {
        var layoutId: String = ""
    }

    /**
     * True from the moment a request starts until its callback runs, so the pagination listener
     * does not ask for another page while one is in flight.
     */
    private var isLoading = false
    /**
     * Set from each successful response as the negation of its third object; once true, paging
     * stops and the footer shows the end-of-list text.
     */
    private var isLastPage = false
    /**
     * Created from the first non-empty page. It is null until then, and again after refresh, which
     * makes the next response build a fresh adapter instead of appending.
     */
    var adapter: OrdersAdapter? = null
    /**
     * Taken from each response's second object and sent with the next request; empty means the
     * first page, and refresh resets it to empty.
     */
    private var customerToken = ""
    private var binding: FragmentMyOrdersBinding? = null
    /**
     * Set when an opened order is fulfilled or partially fulfilled; onResume then reloads the
     * whole list and clears it again.
     */
    var needsRefresh: Boolean = false
    /**
     * Read by the adapter to choose between the shop-currency price formatter and the plain one
     * for standard rows.
     */
    var showCurrency = false
        private set
    /**
     * Defaults to 240 and is replaced by the image config's half width only when that width is
     * positive.
     */
    private var imageWidth = 0
    /**
     * Kept from the client info; alternate rows use its image view type to size the order image.
     */
    private var imageConfig: ImageConfigModel? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsTracker.log("${LOG_PREFIX}onCreateView")
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_orders, container, false)
        val manager = LinearLayoutManager(fragmentActivity)
        if (requireArguments() != null) {
            // The layout id must be present in the arguments as a String, or this cast throws.
            LayoutIdHolder.layoutId = requireArguments().get("layout_id") as String
        }
        binding!!.ordersRecyclerView.layoutManager = manager
        binding!!.ordersRecyclerView.isNestedScrollingEnabled = false
        binding!!.ordersRecyclerView.setHasFixedSize(true)
        val keyCurrency = getString(R.string.tag_shopify_currency)
        // Read once per view creation, so the adapter sees the preference as it stood when the
        // view was built.
        this.showCurrency = prefs.getBoolean(keyCurrency, false)
        // For 2 grid view of image
        this.imageWidth = 240
        if (AppConfig.clientBasicInfo.getImageConfigModel() != null) {
            this.imageConfig = AppConfig.clientBasicInfo.getImageConfigModel()
            if (this.imageConfig!!.half_width_px > 0) {
                this.imageWidth = this.imageConfig!!.half_width_px
            }
        }
        // Add 1st page data to the adapter
        if (Utility.getInstance(fragmentActivity.applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
            // Loads only when the user is logged in and a customer object exists; otherwise the
            // login screen opens unless login may be skipped, in which case nothing is loaded.
            loadOrders()
        } else if (!MyApplication.getInstance().shouldSkipLogin(requireActivity())) {
            // Request code 201 is answered in onActivityResult, which reloads on a successful
            // login or finishes the host activity when no data comes back.
            val loginIntent = Intent(fragmentActivity, LoginActivity::class.java)
            loginIntent.putExtra(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_my_orders))
            loginIntent.putExtra("is_guest_login", false)
            startActivityForResult(loginIntent, 201)
            fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        }
        // The listener gets the same layout manager as the list; the overrides below hand it the
        // fragment's paging flags and its page loader.
        binding!!.ordersRecyclerView.addOnScrollListener(object : PaginationScrollListener(manager) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadNextPage() {
                if (internetChecker.isConnected()) {
                    loadOrders()
                } else {
                    // Offline, no request is made; rebinding lets the footer switch to the
                    // end-of-list view with the check-internet message.
                    adapter!!.notifyDataSetChanged()
                }
            }
        })
        settings.trackScreen(getString(R.string.tag_analytics_my_order_details), activity)
        return binding!!.root
    }

    override fun onResume() {
        AnalyticsTracker.log("${LOG_PREFIX}onResume")
        super.onResume()
        // When returning from the details screen, onActivityResult runs before onResume, so a
        // flagged order is first patched in place and then the whole list is reloaded here.
        if (needsRefresh) refresh()
    }

    fun refresh() {
        this.needsRefresh = false
        // clear data from repo
        if (internetChecker.isConnected()) {
            // Dropping the adapter makes the next successful response create and attach a new one,
            // replacing the old rows; the token and flags return to their first-page state.
            adapter = null
            customerToken = ""
            isLoading = false
            isLastPage = false
            // add data to the adapter
            loadOrders()
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun loadOrders() {
        // Set before the task starts so a scroll during the request does not start a second
        // request for the same page.
        isLoading = true
        // The current token selects the page; an empty one asks for the first page.
        CustomerOrdersTask(fragmentActivity, customerToken, object : TaskCallback {
            override fun onTaskCompleted(response: Any) {
                isLoading = false
                val model = response as ConfigModel
                if (model.object2 != null) {
                    customerToken = model.object2 as String
                }
                // The third object is read as "more pages exist": true gives isLastPage false and
                // paging continues, while false ends it.
                isLastPage = !(model.object3 as Boolean)
                // The first object must be an ArrayList of orders, or this cast fails.
                val orders = model.object1 as ArrayList<Order>
                binding!!.loadingProgress.visibility = View.GONE
                binding!!.ordersRecyclerView.visibility = View.VISIBLE
                binding!!.errorLayout.errorRoot.visibility = View.GONE
                // For a non-empty page, the first one becomes the adapter's backing list and later
                // ones are appended to that same list.
                if (orders.size > 0) {
                    if (adapter == null) {
                        adapter = OrdersAdapter(fragmentActivity, orders)
                        binding!!.ordersRecyclerView.adapter = adapter
                    } else {
                        adapter!!.addOrders(orders)
                    }
                } else {
                    // An empty page after earlier ones keeps the existing rows; only an empty
                    // first page shows the no-orders message.
                    val existingList = adapter?.orders
                    if (existingList != null && existingList.size > 0) {
                        return
                    }
                    showErrorView(false)
                }
            }

            override fun onTaskFailed(response: Any) {
                isLoading = false
                // Offline failures show the error view with its retry button. Online failures only
                // hide the spinner and keep any rows already shown, with no error message.
                if (!internetChecker.isConnected()) {
                    showErrorView(false)
                } else {
                    binding!!.loadingProgress.visibility = View.GONE
                    if (adapter != null) {
                        binding!!.ordersRecyclerView.visibility = View.VISIBLE
                    }
                }
            }
        }).start()
    }

    /**
     * With isShowretryView true the retry button is shown. With false it is hidden, unless the
     * device is offline, in which case the check-internet message and retry button replace the
     * no-orders text.
     */
    private fun showErrorView(isShowretryView: Boolean) {
        AnalyticsTracker.log("${LOG_PREFIX}showErrorView-isShowretryView$isShowretryView")
        binding!!.loadingProgress.visibility = View.GONE
        binding!!.ordersRecyclerView.visibility = View.GONE
        binding!!.errorLayout.errorRoot.visibility = View.VISIBLE
        if (isShowretryView) {
            binding!!.errorLayout.retryButton.visibility = View.VISIBLE
            binding!!.errorLayout.errorSecondaryView.setVisibility(View.GONE)
        } else {
            binding!!.errorLayout.retryButton.visibility = View.GONE
            binding!!.errorLayout.errorSecondaryView.setVisibility(View.GONE)
            if (internetChecker.isConnected()) {
                binding!!.errorLayout.errorMessageText.setText(getString(R.string.no_track_order))
            } else {
                binding!!.errorLayout.retryButton.visibility = View.VISIBLE
                binding!!.errorLayout.errorMessageText.setText(getString(R.string.check_internet))
            }
        }
        // The listener is set on every call, so the button leads to onRetryClicked whichever
        // branch ran.
        binding!!.errorLayout.retryButton.setOnClickListener { view -> onRetryClicked(view) }
    }

    /**
     * Online, it shows the spinner, hides the error panel and requests the page again with the
     * stored token; offline, it only rewrites the message. The button animates either way.
     */
    private fun onRetryClicked(view: View) {
        if (internetChecker.isConnected()) {
            binding!!.loadingProgress.visibility = View.VISIBLE
            binding!!.errorLayout.errorRoot.visibility = View.GONE
            loadOrders()
        } else {
            binding!!.errorLayout.errorMessageText.setText(getString(R.string.check_internet))
        }
        view.startAnimation(fadeAnimation)
    }

    /**
     * Rows are the orders followed by one footer row. The list given at creation is the one later
     * pages are appended to and the one onActivityResult patches.
     */
    inner class OrdersAdapter(private val context: Context, val orders: ArrayList<Order>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val orderViewType = 1
        private val footerViewType = 2
        private val alternateOrderViewType = 3
        /**
         * The footer row, counted only when there is at least one order.
         */
        private val extraItemCount = 1
        private val imageRequestManager: Picasso

        init {
            this.imageRequestManager = PicassoProvider.with(this.context)
        }

        /**
         * The footer type gets the footer layout, type 1 the standard row and type 3 the alternate
         * row; any other type falls back to the standard row. Views are inflated without a parent.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View
            if (viewType == footerViewType) {
                view = fragmentActivity.layoutInflater.inflate(R.layout.home_page_footer, null)
                return FooterViewHolder(view)
            } else if (viewType == orderViewType) {
                view = fragmentActivity.layoutInflater.inflate(R.layout.my_orders_new_layout, null)
                return OrderViewHolder(view, orderViewType)
            } else if (viewType == alternateOrderViewType) {
                view = fragmentActivity.layoutInflater.inflate(R.layout.my_orders_item_new1_layout, null)
                return OrderViewHolder(view, alternateOrderViewType)
            }
            view = fragmentActivity.layoutInflater.inflate(R.layout.my_orders_new_layout, null)
            return OrderViewHolder(view, orderViewType)
        }

        /**
         * Does nothing when the backing list is null. Otherwise it appends and rebinds every row,
         * footer included, so the footer follows the new isLastPage.
         */
        fun addOrders(orders: ArrayList<Order>) {
            if (this@OrdersAdapter.orders != null) {
                this@OrdersAdapter.orders.addAll(orders)
                notifyDataSetChanged()
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewType = this.getItemViewType(position)
            val orderViewHolder: OrderViewHolder
            if (viewType == orderViewType) {
                orderViewHolder = holder as OrderViewHolder
                orderViewHolder.cellLayout.visibility = View.VISIBLE
                // Order rows occupy positions below the order count, so indexing the list here
                // matches getItemCount.
                val order = orders!![position]
                var itemNumberText = getString(R.string.myorders_tab_order_no)
                itemNumberText = String.format(itemNumberText, order.orderNumber)
                orderViewHolder.orderIdText.text = itemNumberText

                val processedAt = order.processedAt
                // Formats with the default locale as a two-digit day, an abbreviated month name
                // and a four-digit year.
                val date = SimpleDateFormat("dd MMM yyyy").format(processedAt)
                orderViewHolder.dateText.text = " | $date"

                val items = order.lineItems
                orderViewHolder.itemsText.text = getString(R.string.item) + " " + items.size

                if (showCurrency) {
                    orderViewHolder.totalText.text = settings.formatPriceWithShopCurrency(order.totalPrice.toString())
                } else {
                    orderViewHolder.totalText.text = settings.formatPrice(order.totalPrice.toString())
                }
                // The translated status follows the label in bold black HTML, and every underscore
                // in the whole text becomes a space, so a translated value containing underscores
                // shows spaces instead.
                if (order.fulfillmentStatus != null) {
                    val title = (getString(R.string.fulfillment_status)
                            + " : <font color='#000000'><strong> "
                            + settings.translateStatus(order.fulfillmentStatus.lowercase())
                            + "</strong></font>"
                            )
                    val cleanTitle = title.replace("_".toRegex(), " ")
                    orderViewHolder.fulfillmentStatusText.text = Html.fromHtml(cleanTitle)
                } else {
                    orderViewHolder.fulfillmentStatusText.text = ""
                }
                // The click handler captures this bind's position; it is sent to the details
                // screen and comes back to choose the row to replace.
                orderViewHolder.cellLayout.setOnClickListener { view -> openOrderDetails(order, position, view) }
                orderViewHolder.rootView.tag = orderViewHolder
            } else if (viewType == alternateOrderViewType) {
                orderViewHolder = holder as OrderViewHolder
                orderViewHolder.cellLayout.visibility = View.VISIBLE
                val order = orders!![position]
                val item = order.lineItems
                val createdTime = order.processedAt
                val dateString = SimpleDateFormat("dd MMM yyyy").format(createdTime)
                // The date is prefixed by a light grey separator and drawn in black through HTML.
                val dateFinal = " <font color='#BEBEBE'><light>   |   </light></font><font color='#000000'> $dateString</font>"
                orderViewHolder.dateText.text = Html.fromHtml(dateFinal)
                orderViewHolder.orderIdText.text = getString(R.string.order_ID) + ":" + order.orderNumber
                orderViewHolder.itemsText.text = getString(R.string.item) + " " + item.size + " "
                orderViewHolder.totalText.text = settings.formatPrice(order.totalPrice.toString())
                orderViewHolder.cellLayout.setOnClickListener { view ->
                    openOrderDetailsFromAdapter(position, order, view)
                }
                // Only the image height changes: square uses the list-item width dimension as the
                // height, and vertical uses the product list-item height. Any other type leaves
                // the layout params untouched.
                if (imageConfig != null) {
                    var heightDimension = resources.getDimension(R.dimen.product_listitem_height)
                    var widthDimension = resources.getDimension(R.dimen.orderlist_listitem_width)
                    if ("square" == imageConfig!!.image_view_type) {
                        heightDimension = resources.getDimension(R.dimen.orderlist_listitem_width)
                        val height = heightDimension.toInt()
                        val lp = orderViewHolder.nextItemImage.layoutParams
                        lp.height = height
                    } else if ("vertical" == imageConfig!!.image_view_type) {
                        widthDimension = resources.getDimension(R.dimen.orderlist_listitem_width)
                        heightDimension = resources.getDimension(R.dimen.product_listitem_height)
                        val height = heightDimension.toInt()
                        val lp = orderViewHolder.nextItemImage.layoutParams
                        lp.height = height
                    }
                }
                // Shows the first line item's image. Any exception while reading it, such as from
                // an empty line-item list, is printed, and the row gets no new image.
                try {
                    val url = order.lineItemList[0].imageInfo.src
                    ImageLoader.loadImage(context, orderViewHolder.nextItemImage, url)
                } catch (e: Exception) {
                    try {
                        e.printStackTrace()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }

                }

                // Alternate rows never show the fulfillment status, overriding the view holder's
                // init.
                orderViewHolder.fulfillmentStatusText.visibility = View.GONE
            } else if (viewType == footerViewType) {
                val footerViewHolder = holder as FooterViewHolder
                // The footer shows the end-of-list view on the last page or when offline, and
                // shows the dots spinner only while more pages can still load online.
                if (isLastPage) {
                    footerViewHolder.showEndOfList(position, context)
                } else if (internetChecker.isConnected()) {
                    footerViewHolder.showProgress(position, context)
                } else {
                    footerViewHolder.showEndOfList(position, context)
                }
            }
        }

        // this method is for orderViewType onclick
        private fun openOrderDetails(order: Order, position: Int, view: View) {
            // Request code 302 makes onActivityResult take the returned order and position and
            // replace that row.
            val intent = Intent(fragmentActivity, MyOrdersDetailsActivity::class.java)
            intent.putExtra("extra_details", order)
            intent.putExtra("source_screen",
                    requireContext().getString(R.string.tag_source_screen_my_orders))
            intent.putExtra("Position", position)
            startActivityForResult(intent, 302)
            fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        }

        // this method is for alternateOrderViewType Onclick
        private fun openOrderDetailsFromAdapter(position: Int, order: Order, view: View) {
            // Reads the order from the backing list at the bound position. A fulfilled or
            // partially fulfilled state sets needsRefresh, so onResume reloads the list after the
            // details screen closes.
            val clickedOrder = orders!![position]
            // reload the list on return when the order is (partially) fulfilled
            if (clickedOrder.fulfillmentState.equals("PARTIALLY_FULFILLED") || clickedOrder.fulfillmentState.equals("FULFILLED")) {
                needsRefresh = true
            }
            val intent = Intent(fragmentActivity, MyOrdersDetailsActivity::class.java)
            intent.putExtra("extra_details", order)
            intent.putExtra("source_screen",
                    requireContext().getString(R.string.tag_source_screen_my_orders))
            intent.putExtra("Position", position)
            startActivityForResult(intent, 302)
            fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        }

        /**
         * With orders, the footer sits at index orders.size: 5 orders give rows 0 to 4 and the
         * footer at 5. With none, the check gives 0, but getItemCount is then 0, so no row is
         * drawn.
         */
        fun isFooterPosition(position: Int): Boolean {
            if (orders != null && orders.size > 0) {
                return position == orders.size
            }
            return position == 0
        }

        override fun getItemViewType(position: Int): Int {
            if (isFooterPosition(position)) return footerViewType
            else if (LayoutIdHolder.layoutId == "1") {
                return orderViewType
            } else if (LayoutIdHolder.layoutId == "2") {
                return alternateOrderViewType
            }
            return orderViewType
        }

        override fun getItemCount(): Int {
            // For example, 5 orders give 6 rows; an empty or null list gives 0, so no footer
            // appears before the first page.
            return if (orders != null && orders.size > 0) orders.size + extraItemCount else 0
        }

        /**
         * Both row layouts must contain every id looked up below, since these properties are
         * non-null and a missing view fails construction.
         */
        internal inner class OrderViewHolder(var rootView: View, val viewType: Int) : RecyclerView.ViewHolder(rootView) {
            var productDetailsLayout: RelativeLayout = itemView.findViewById(R.id.my_orders_product_details_RelativeLayout)
            var cellLayout: RelativeLayout = itemView.findViewById(R.id.relative_myorder_cell)
            var orderIdText: TextView = itemView.findViewById(R.id.textview_orderId)
            var dateText: TextView = itemView.findViewById(R.id.textview_order_date)
            var totalText: TextView = itemView.findViewById(R.id.textview_order_total)
            var itemsText: TextView = itemView.findViewById(R.id.textview_order_item)
            var financialStatusText: TextView = itemView.findViewById(R.id.textView_financialStatus)
            var fulfillmentStatusText: TextView = itemView.findViewById(R.id.textView_fulfillmentStatus)
            var orderListLayout: LinearLayout = itemView.findViewById(R.id.linearLayout_order_list)
            var progressLayout: RelativeLayout = itemView.findViewById(R.id.layout_order_progress_bar)
            var nextItemImage: ImageView = itemView.findViewById(R.id.my_order_next_item_imageView)

            init {
                // The status line is made visible only when the setting is on; otherwise the
                // layout's own visibility stands.
                if (settings.isFulfillmentStatusEnabled()) {
                    fulfillmentStatusText.visibility = View.VISIBLE
                }
            }
        }

        internal inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            fun showProgress(position: Int, context: Context) {

                itemView.findViewById<DotProgressBar>(R.id.home_screen_collections_popular_product_progress).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.home_screen_collections_popular_product_ends_textview).visibility = View.GONE
            }

            fun showEndOfList(position: Int, context: Context) {

                itemView.findViewById<DotProgressBar>(R.id.home_screen_collections_popular_product_progress).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.home_screen_collections_popular_product_ends_textview).visibility = View.VISIBLE
                // Online, the end text says there are no more orders on a white background;
                // offline, it asks the user to check the connection.
                if (internetChecker.isConnected()) {
                    itemView.findViewById<TextView>(R.id.home_screen_collections_popular_product_ends_textview).setBackgroundColor(
                            ContextCompat.getColor(context, R.color.white_color))
                    itemView.findViewById<TextView>(R.id.home_screen_collections_popular_product_ends_textview).text = this@OrdersAdapter.context.getString(R.string.no_more_order)
                } else {
                    itemView.findViewById<TextView>(R.id.home_screen_collections_popular_product_ends_textview).text = this@OrdersAdapter.context.getString(R.string.check_internet)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only a 302 result carrying data: the row at the returned position is replaced by
        // the returned order, and only that row is rebound. Any exception here is swallowed.
        if (requestCode == 302 && data != null) {
            try {
                // A value of -1 means no usable position, which skips the update.
                var index = -1
                if (data.hasExtra("Position")) {
                    index = data.getIntExtra("Position", -1)
                }
                //Updating order in list
                if (index != -1) {
                    if (data.hasExtra("extra_details")) {
                        val extraOrder = data.getParcelableExtra<Order>("extra_details")
                        if (extraOrder != null) {
                            adapter!!.orders!!.removeAt(index)
                            adapter!!.orders!!.add(index, extraOrder)
                            adapter!!.notifyItemChanged(index)
                        }
                    }
                }
            } catch (e: Exception) {
            }
        } else if (requestCode == 201) {
            try {
                if (data != null) {
                    // A login extra of 10 reloads orders on the UI thread and any other value does
                    // nothing; no data at all finishes the host activity.
                    if (data.getIntExtra("login", 0) == 10) {
                        fragmentActivity.runOnUiThread { retryAfterLogin() }
                    }
                } else {
                    fragmentActivity.finish()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Loads the first page after login when online; offline, it shows the check-internet error
     * with its retry button.
     */
    private fun retryAfterLogin() {
        if (internetChecker.isConnected()) {
            loadOrders()
        } else {
            showErrorView(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Prefix for the log lines written through AnalyticsTracker.
         */
        private val LOG_PREFIX = "Settings-"
    }
}
