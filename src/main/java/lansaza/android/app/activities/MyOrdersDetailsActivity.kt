/*
 * Shows one customer order passed in the intent and lets the user act on it. onCreate reads the
 * order and asks GetConfigHandlerNew for the my-order config on an IO thread. Only when that
 * config arrives or fails does bindOrderDetails fill the header, the status lines, the order-level
 * action buttons and the item rows. Items are drawn flat, or through renderOrderItems as one block
 * per fulfillment followed by a block of what is still unfulfilled; renderLineItems records what
 * each fulfillment covered in hiddenItemIndexes and in reduced quantities on the order's own line
 * items, and reorderOrder later reads that same state. Taps in OrderButtonsAdapter either open web
 * views in MainActivityContainer, with URL placeholders filled by replaceUrlPlaceholders, or add
 * the order back into the local cart; a tapped button can ask for a refresh, which onResume
 * carries out by refetching the order and binding it again.
 */
package lansaza.android.app.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.IBinder
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import lansaza.android.app.R
import lansaza.android.app.adapter.ProductLoader
import lansaza.android.app.adapter.CheckoutCompleteView
import lansaza.android.app.adapter.ImageLoader
import lansaza.android.app.adapter.LabelFormatter
import lansaza.android.app.fragments.MyOrdersFragment.LayoutIdHolder

import com.google.gson.Gson
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

import ecommerce.plobalapps.shopify.buy3.callbacks.ApiCallbacks
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.model.Fulfillment
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.buy3.requests.OrderDetailsRequest
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.common.GetConfigHandlerNew
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ImageConfigModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.CartItemHelper

/**
 * LayoutIdHolder.layoutId equal to "2" selects the confirmation-style look in the header, item
 * rows, button backgrounds and toolbar title of this class.
 */
@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class MyOrdersDetailsActivity : BaseActivity() {

    /**
     * Set from the "extra_details" extra and replaced by refreshOrderFromShopify.
     * bindOrderDetails, matchesConditions and replaceUrlPlaceholders dereference it with !!, so an
     * intent without that extra makes them throw.
     */
    var order: Customer.Order? = null
    /**
     * Assigned only when the "source_screen" extra is present, and read in onCreate only inside
     * that same branch.
     */
    lateinit var sourceScreen: String
    private var canModify: Boolean = false
    /**
     * Read from preferences at the start of bindOrderDetails, before any row is rendered; it
     * decides whether prices go through formatPriceWithShopCurrency or formatPrice, both for the
     * header total and in renderLineItems.
     */
    private var currencyEnabled: Boolean = false

    /**
     * Created on the first reorder tap and reused afterwards; reorderOrder dismisses it when it
     * finishes.
     */
    private var loadingDialog: AlertDialog? = null
    private var reorderEnabled: Boolean = false
    /**
     * Set from a tapped button's "requires_refresh_after_action" value; onResume consumes it once
     * and refetches the order.
     */
    private var refreshOnResume: Boolean = false
    private var optionListView: RecyclerView? = null
    private var metafieldIdentifiers: ArrayList<Storefront.HasMetafieldsIdentifier>? = null
    /**
     * Both action arrays start empty, so when the config lacks them or the config request fails,
     * filterActions returns nothing and no buttons are shown.
     */
    private var fulfillmentActions : JSONArray = JSONArray()
    private var lineItemActions : JSONArray = JSONArray()
    /**
     * Index of this order in the calling screen, -1 when not supplied; onBackPressed returns it
     * unchanged together with the order.
     */
    private var position: Int = -1
    private var productLoader = ProductLoader()
    private val localCart: LocalCart = LocalCart.getInstance()
    private var imageConfig: ImageConfigModel? = null
    /**
     * Indexes into the order's lineItemList of items whose ordered quantity equals what a
     * fulfillment covered. renderLineItems fills it while drawing fulfillment blocks, and both the
     * remaining-items block and reorderOrder read it to skip those items. It is created in
     * onCreate before any binding, which the !! uses rely on.
     */
    private var hiddenItemIndexes: ArrayList<Int>? = null
    /**
     * Null until the first item is added to the cart.
     */
    private var cartService: CartService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_orders_details_layout)
        if (intent != null) {
            if (intent.hasExtra("source_screen")) {
                // toString on a null extra gives the text "null", so sourceScreen holds a non-null
                // string here.
                sourceScreen = intent.getStringExtra("source_screen").toString()
                // Arriving from the order confirmation screen switches the shared
                // LayoutIdHolder.layoutId to "2", which the later layout checks in this class
                // read.
                if (sourceScreen.equals(getString(R.string.order_confirmation_screen))) {
                    LayoutIdHolder.layoutId = "2"
                }
            }
            if (intent.hasExtra("extra_details")) {
                order = intent.getParcelableExtra("extra_details")
            }
            if (intent.hasExtra("Position")) {
                position = intent.getIntExtra("Position", -1)
            }
        }

        // Only the confirmation layout uses imageConfig, to size item images in renderLineItems.
        if (AppConfig.clientBasicInfo.getImageConfigModel() != null)
            imageConfig = AppConfig.clientBasicInfo.getImageConfigModel()


        hiddenItemIndexes = arrayListOf()

        // The config is loaded on an IO thread and delivered on the main thread, so handleConfig
        // and bindOrderDetails may touch views. The order is first bound from onNext or onError,
        // after the rest of onCreate has already run.
        GetConfigHandlerNew.getMyOrderConfig(applicationContext)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(object : Observer<Any> {

                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    // A failed config still binds the order with the empty action arrays, so the
                    // details show without buttons and without the screen-tracking call.
                    override fun onError(e: Throwable) {
                        bindOrderDetails()
                    }

                    override fun onNext(data: Any) {
                        handleConfig(data as ConfigModel)
                    }

                    // object2 holds the order config as a JSONObject and object4 the line-item
                    // button definitions as a JSONArray; a value of any other type is ignored and
                    // the defaults stay. Screen tracking is sent only on this path, before
                    // binding.
                    private fun handleConfig(data: ConfigModel) {
                        val orderConfig = data.`object2`
                        if (orderConfig != null && orderConfig is JSONObject) {
                            // Only the presence of the "reorder" key matters; its value is not
                            // read.
                            if (orderConfig.has("reorder"))
                                reorderEnabled = true
                            if (orderConfig.has("fulfillment_actions"))
                                fulfillmentActions = orderConfig.getJSONArray("fulfillment_actions")
                        }

                        val jsonArray = data.`object4`
                        if(jsonArray !=null && jsonArray is JSONArray){
                            lineItemActions = jsonArray
                        }
                        analytics.trackScreen(getString(R.string.tag_analytics_my_order_details), this@MyOrdersDetailsActivity)
                        bindOrderDetails()
                    }
                })

        // When analytics allows payment status, the line shows for the normal layout and is hidden
        // for layout "2"; when it does not, the view keeps its XML visibility.
        val orderTracking = findViewById<TextView>(R.id.text_order_tracking)
        if (orderTracking != null && analytics.showPaymentStatus()) {
            if (!LayoutIdHolder.layoutId.equals("2")) {
                orderTracking.visibility = View.VISIBLE
            } else {
                orderTracking.visibility = View.GONE
            }
        }

        // Only made visible here; in layout "2" bindOrderDetails writes the combined payment and
        // fulfillment line into this same view.
        val fulfillmentStatusView = findViewById<TextView>(R.id.seller_code_tv)
        if (fulfillmentStatusView != null && analytics.showFulfillmentStatus()) {
            fulfillmentStatusView.visibility = View.VISIBLE
        }
        // The three-column grid is a placeholder; bindOrderDetails replaces the layout manager
        // with one whose span equals the number of buttons that pass their conditions.
        optionListView = findViewById(R.id.option_listview)
        val layoutManager = GridLayoutManager(this, 3)
        optionListView!!.layoutManager = layoutManager
        optionListView!!.setHasFixedSize(true)

        val bottomMargin = resources.getDimension(R.dimen.top_margin_1).toInt()


        // In layout "2" a CheckoutCompleteView is rendered into the confirmation container, keyed
        // by the first line item's product id. This runs synchronously during onCreate, before the
        // config-driven bind, and needs an order with at least one line item, since get(0) throws
        // on an empty list.
        if (LayoutIdHolder.layoutId.equals("2")) {

            val linear_confirmation_container_my = findViewById<LinearLayout>(R.id.linear_confirmation_container)
            val id = order!!.lineItems.get(0).productId.toString()
            val checkoutConfirmation = CheckoutCompleteView(this, "order_details_page", analytics, linear_confirmation_container_my, layoutInflater, id, compositeDisposable)
            checkoutConfirmation.render()
        }

    }

    //----------Method binds order details with UI elements
    private fun bindOrderDetails() {

        // processedAt is formatted as a two-digit day, abbreviated month and four-digit year,
        // using the device's default locale for the month name.
        val createdDate = order!!.processedAt
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy").format(createdDate)

        val orderinItem = order!!.lineItemList
        // The count is the number of line items, not the summed quantity: two lines of quantity 3
        // each display 2.
        findViewById<TextView>(R.id.item_counts).setText(getString(R.string.item) + " " + orderinItem!!.size.toString() + " ")
        currencyEnabled = prefs.getBoolean(getString(R.string.tag_shopify_currency), false)
        // Set in plain form first; layout "2" overwrites it below with a coloured HTML separator.
        findViewById<TextView>(R.id.text_order_date).setText("   |   " + simpleDateFormat)
        val isOrderLayout = LayoutIdHolder.layoutId.equals("2")

        // Layout "2" shows a bold black order ID label and moves the total from text_order_total
        // into seller_tv.
        if (isOrderLayout) {
            findViewById<TextView>(R.id.text_order_date).setText(Html.fromHtml(" <font color='#BEBEBE'><light>" + "   |   " + "</light></font>" + "<font color='#000000'> " + simpleDateFormat + "</font>"))
            findViewById<TextView>(R.id.text_order_number).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.text_order_number).setText(getString(R.string.order_ID) + ": " + order!!.name)
            val orderNumberView = findViewById<TextView>(R.id.text_order_number)
            orderNumberView.setTypeface(orderNumberView.getTypeface(), Typeface.BOLD)
            findViewById<TextView>(R.id.text_order_total).visibility = View.GONE
            findViewById<TextView>(R.id.seller_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.item_details_title).setText(getString(R.string.item_details))

            val sellerTextView = findViewById<TextView>(R.id.seller_tv)
            if (currencyEnabled) {
                sellerTextView.text = analytics.formatPriceWithShopCurrency(order!!.totalPrice.toString())
            } else {
                sellerTextView.text = analytics.formatPrice(order!!.totalPrice.toString())
            }
        } else {
            findViewById<TextView>(R.id.text_order_total).visibility = View.VISIBLE
            findViewById<TextView>(R.id.seller_tv).visibility = View.GONE

            currencyEnabled = prefs.getBoolean(getString(R.string.tag_shopify_currency), false)
            val orderTotalTextView = findViewById<TextView>(R.id.text_order_total)
            if (currencyEnabled) {
                orderTotalTextView.text = analytics.formatPriceWithShopCurrency(order!!.totalPrice.toString())
            } else {
                orderTotalTextView.text = analytics.formatPrice(order!!.totalPrice.toString())
            }
            findViewById<TextView>(R.id.text_order_number).text = String.format(getString(R.string.myorders_tab_order_no), order!!.name)
        }
        //-------------- update Payment status
        if(order!!.getFinancialStatus() !=null){
            val financialStatus = order!!.financialStatus
            // REFUNDED or VOIDED clears canModify; no other status changes it here.
            if (financialStatus == "REFUNDED" || financialStatus == "VOIDED") {
                canModify = false
            }
            var financialStatusText = (getString(R.string.payment_status) + " : <font color='#000000'><strong> " +
                    analytics.formatStatus(order!!.getFinancialStatus().lowercase(Locale.getDefault())) + "</strong></font>")
            financialStatusText = financialStatusText.replace("_".toRegex(), " ")
            val order_financial_status_textView = findViewById<TextView>(R.id.text_order_tracking)
            order_financial_status_textView?.setText(Html.fromHtml(financialStatusText))
        }
        // Layout "2" joins payment and fulfillment into one line in seller_code_tv, with a grey
        // bar between them. Here underscores in the fulfillment status are replaced before
        // formatStatus, not after it as in the other status lines.
        if (isOrderLayout) {
            val fulFillmentStatus = order!!.getFulfillmentStatus().lowercase(Locale.getDefault())
            val fullFillmentStatusText = fulFillmentStatus.replace("_", " ")
            val paymentLabel = getString(R.string.payment)
            var fullFillmentPaymentText = (paymentLabel + ":<font color='#000000'><strong> " +
                    analytics.formatStatus(order!!.getFinancialStatus().lowercase(Locale.getDefault())) + "</strong></font>" + "<font color='#BEBEBE'><light> | </light></font>" + getString(R.string.fullfillment)
                    + "<font color='#000000'><strong> " + analytics.formatStatus(fullFillmentStatusText) + "</strong></font>")
            val fullFillmentTextView = findViewById<TextView>(R.id.seller_code_tv)
            fullFillmentTextView.setText(Html.fromHtml(fullFillmentPaymentText))
            findViewById<TextView>(R.id.seller_code_tv).setTextColor(resources.getColor(R.color.black))
        } else {
            // The normal layout writes the fulfillment status only when there is one.
            if(order!!.getFulfillmentStatus() !=null){
                var fullFillmentStatus = getString(R.string.fulfillment_status) + " : <font color='#000000'><strong> " +
                        analytics.formatStatus(order!!.getFulfillmentStatus().lowercase(Locale.getDefault())) + "</strong></font>"
                fullFillmentStatus = fullFillmentStatus.replace("_".toRegex(), " ")
                val fulFillmentStatusTextView = findViewById<TextView>(R.id.seller_code_tv)
                fulFillmentStatusTextView.setText(Html.fromHtml(fullFillmentStatus))

            }
        }
        // Clearing the container first keeps a rebind, such as the one after
        // refreshOrderFromShopify, from stacking a second copy of the rows.
        val linearLayoutOrderItemContainer = findViewById<LinearLayout>(R.id.linear_order_item_container)
        if (linearLayoutOrderItemContainer != null)
            linearLayoutOrderItemContainer.removeAllViews()


        val fullFillList_order = findViewById<RelativeLayout>(R.id.order_new_item)
        if(fullFillList_order != null)
            fullFillList_order.visibility = View.VISIBLE



        // Order-level buttons come from lineItemActions filtered against this order. The span
        // equals the button count so they all share one row, e.g. three buttons give a span of 3;
        // with none the span is 1, since GridLayoutManager rejects a span below 1.
        if (optionListView != null) {

            val buttons = filterActions(lineItemActions)
            val buttonCount = buttons.length()

            val layoutManager : GridLayoutManager

            if (buttonCount > 0) {
                layoutManager = GridLayoutManager(this, buttonCount)
            } else {
                layoutManager = GridLayoutManager(this, 1)
            }

            optionListView!!.layoutManager = layoutManager
            optionListView!!.setHasFixedSize(true)

            // These buttons use the non-custom style and carry no URL or fulfillment; their taps
            // go through the reorder, tracking and web-view branches, which read the order
            // directly.
            val adapter = OrderButtonsAdapter(buttons, customStyle = false, orderStatusUrl = "", fulfillment = null, orderItem = order!!)
            optionListView!!.adapter = adapter
        }


        // Nothing is rendered when the fulfillment status is null. FULFILLED and
        // PARTIALLY_FULFILLED orders are grouped by fulfillment when fulfillment records exist and
        // drawn flat otherwise; any other status is drawn flat inside one order_items_container.
        if(order!!.getFulfillmentStatus() !=null){
            val fulfillment_status = order!!.fulfillmentStatus
            if (fulfillment_status == "FULFILLED" || fulfillment_status == "PARTIALLY_FULFILLED") {
                if (order!!.fulfillmentItemList == null || order!!.fulfillmentItemList.size == 0) {
                    renderLineItems(orderinItem, linearLayoutOrderItemContainer!!, order!!.fulfillmentStatus, null, false)
                } else {
                    // These visibilities are reversed once the prices below are copied, so the
                    // item container is what ends up shown.
                    findViewById<RelativeLayout>(R.id.fullFillList_order)?.visibility = View.VISIBLE
                    linearLayoutOrderItemContainer?.visibility = View.GONE
                    // Starts a metafield load with no callback; nothing here waits for it.
                    productLoader.loadProductMetaFields(applicationContext, null)
                    try {
                        // For a FULFILLED order, the loops copy an ordered item's price onto
                        // fulfillment line items with the same variant id, so fulfillment rows
                        // show the ordered price. Partially fulfilled orders skip this copy.
                        if (order!!.fulfillmentStatus.equals("FULFILLED")) {
                            val fullFillList = order!!.fulfillmentItemList
                            for (noFullfilled in order!!.lineItems) {
                                // the flag is shared across fulfillments of the same line item
                                var lastNotFullFillMatchFound = false
                                for (orderItemFullFilled in fullFillList) {
                                    for (lineItemFullFilled in orderItemFullFilled!!.lineItems) {
                                        if (lineItemFullFilled.variantId.equals(noFullfilled.variantId)) {
                                            lineItemFullFilled.price = noFullfilled.price
                                            lastNotFullFillMatchFound = true
                                            break
                                        }
                                        if (lastNotFullFillMatchFound) {
                                            break
                                        }
                                    }
                                }
                            }

                        }
                        findViewById<RelativeLayout>(R.id.fullFillList_order).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.linear_order_item_container).visibility = View.VISIBLE
                        val linearLayoutOrderItemContainer = findViewById<LinearLayout>(R.id.linear_order_item_container)
                        // renderOrderItems clears this container again before drawing the
                        // fulfillment blocks.
                        renderOrderItems(order!!, linearLayoutOrderItemContainer)
                    } catch (e: Exception) {
                    }

                }
            } else {
                // An order that is not yet fulfilled gets one block listing every line item, with
                // its my_orders_buttons_RelativeLayout hidden.
                val orderItemContainer = layoutInflater.inflate(R.layout.order_items_container, null)

                val linearLayoutOrderList = orderItemContainer.findViewById<LinearLayout>(R.id.linearLayout_order_list)
                val repeatOrderRelativeLayout = orderItemContainer.findViewById<RelativeLayout>(R.id.my_orders_buttons_RelativeLayout)
                repeatOrderRelativeLayout.visibility = View.GONE

                renderLineItems(orderinItem, linearLayoutOrderList, order!!.fulfillmentStatus, null, false)
                linearLayoutOrderItemContainer!!.addView(orderItemContainer)
            }
        }


    }

    override fun onResume() {
        super.onResume()

        // The flag is reset before the fetch, so only one refresh follows each flagged action.
        if (refreshOnResume) {
            refreshOnResume = false
            refreshOrderFromShopify()
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // The confirmation layout uses a fixed title; otherwise the order name is the title. A
            // null order throws inside the try, and setToolbarTitle is then not called.
            if (!TextUtils.isEmpty(LayoutIdHolder.layoutId) && LayoutIdHolder.layoutId.equals("2")) {
                setToolbarTitle(Html.fromHtml(getString(R.string.order_details)));
            } else {
                setToolbarTitle(Html.fromHtml(order!!.name));
            }
        } catch (e: Exception) {

        }
    }

    override fun onBackPressed() {
        // The caller gets back the position it sent and the current order, which may have been
        // refreshed, so it can update that entry.
        val intent = Intent();
        intent.putExtra("Position", position)
        intent.putExtra("extra_details", order)
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    /**
     * Draws one block per fulfillment, then, for PARTIALLY_FULFILLED orders, one block of what
     * remains. The order matters: renderLineItems trims the ordered items' quantities and fills
     * hiddenItemIndexes while drawing the fulfillment blocks, and the remaining block relies on
     * both.
     */
    fun renderOrderItems(orderItem: Customer.Order, linearLayoutOrderList: LinearLayout) {
        linearLayoutOrderList.removeAllViews()
        if (orderItem.fulfillmentItemList != null && orderItem.fulfillmentItemList.size != 0) {

            val orderedItems = orderItem.lineItemList


            for (i in 0 until orderItem.fulfillmentItemList.size) {
                val fulFillmentContainer = layoutInflater.inflate(R.layout.order_items_container, null)

                val fulfillLinearLayout = fulFillmentContainer.findViewById<LinearLayout>(R.id.linearLayout_order_list)

                // A tracking URL that is the literal text "null" falls back to the order's
                // customerUrl. An empty one stays empty, and that fulfillment then gets no
                // buttons.
                var trackingURL = orderItem.fulfillmentItemList[i].trackingUrl


                if (!TextUtils.isEmpty(trackingURL) && (trackingURL == "null"))
                    trackingURL = orderItem.customerUrl

                if (!TextUtils.isEmpty(trackingURL) && (trackingURL != "null")) {

                    // Fulfillment buttons use a horizontal list in the custom style and carry this
                    // fulfillment and its tracking URL, which becomes the default target of their
                    // tracking and webview taps.
                    if (fulfillmentActions.length() > 0) {
                        val recyclerView = fulFillmentContainer.findViewById<RecyclerView>(R.id.option_listview)
                        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                        val params = recyclerView.layoutParams as ViewGroup.MarginLayoutParams

                        val topMargin = resources.getDimensionPixelSize(R.dimen.top_margin_151)
                        params.setMargins(0, 0, 0, 0)
                        recyclerView.setHasFixedSize(true)
                        val actions = filterActions(fulfillmentActions);
                        val fulfillment = orderItem.fulfillmentItemList[i]
                        val adapter = OrderButtonsAdapter(actions, true, trackingURL!!, fulfillment, orderItem)
                        recyclerView.adapter = adapter
                        val bottomMargin = resources.getDimension(R.dimen.top_margin_1).toInt()

                    }
                }

                // The full ordered list goes along so that rows without an image can borrow the
                // ordered item's image, and so that a partial fulfillment can update the ordered
                // quantities.
                val itemInFullfilmentLine = orderItem.fulfillmentItemList[i].lineItems
                renderLineItems(itemInFullfilmentLine, fulfillLinearLayout, orderItem.fulfillmentStatus!!, orderedItems, false)
                linearLayoutOrderList.addView(fulFillmentContainer)
            }

            // The remaining block passes prevItems true, so rows whose index is in
            // hiddenItemIndexes stay in the layout but are GONE; the other rows show their already
            // reduced quantity and price.
            if (orderItem.fulfillmentStatus == "PARTIALLY_FULFILLED" && orderedItems.size > 0) {
                val orderItemContainer = layoutInflater.inflate(R.layout.order_items_container, null)

                val itemsLinearLayout = orderItemContainer.findViewById<LinearLayout>(R.id.linearLayout_order_list)
                val repeatOrderRelativeLayout = orderItemContainer.findViewById<RelativeLayout>(R.id.my_orders_buttons_RelativeLayout)
                repeatOrderRelativeLayout.visibility = View.GONE


                renderLineItems(orderedItems, itemsLinearLayout, orderItem.fulfillmentStatus!!, null, true)
                linearLayoutOrderList.addView(orderItemContainer)
            }
        }
    }

    /**
     * Adds one row per entry of fullFilledLineItem to linearLayoutOrderList. orderedLineItem, when
     * given, is the order's full item list: it supplies fallback images and, for
     * PARTIALLY_FULFILLED, is updated to hold what is left. prevItems marks the block of remaining
     * items.
     */
    fun renderLineItems(fullFilledLineItem: ArrayList<LineItem>, linearLayoutOrderList: LinearLayout, fulFillmentStatus: String, orderedLineItem: ArrayList<LineItem>?, prevItems: Boolean) {

        if (fullFilledLineItem.size == 0) {
            return
        }
        for (j in fullFilledLineItem.indices) {
            val itemView = layoutInflater.inflate(R.layout.order_new_item, null)
            val productImageView = itemView.findViewById(R.id.imageView_product) as ImageView
            val progressBarImage = itemView.findViewById(R.id.product_grid_item_image_progressBar) as DotProgressBar
            val productTitle = itemView.findViewById(R.id.textview_product_name) as TextView
            val productVariantTite = itemView.findViewById(R.id.textview_product_variant) as TextView
            val productQuantity = itemView.findViewById(R.id.textview_quantity) as TextView
            val productPrice = itemView.findViewById(R.id.textView_product_price) as TextView


            // In layout "2" the image height follows imageConfig: "square" sets it to the
            // orderlist_listitem_width dimension, "vertical" to the product_listitem_height
            // dimension, and any other type keeps the XML size.
            if (LayoutIdHolder.layoutId.equals("2") && imageConfig != null) {

                val myHeight = resources.getDimension(R.dimen.product_listitem_height)
                val myWidth = resources.getDimension(R.dimen.orderlist_listitem_width)

                when (imageConfig!!.getImage_view_type()) {
                    "square" -> {
                        val specialWidth = resources.getDimension(R.dimen.orderlist_listitem_width).toInt()
                        productImageView.layoutParams.height = specialWidth
                    }
                    "vertical" -> {
                        val specialWidth = resources.getDimension(R.dimen.orderlist_listitem_width)
                        val specialHeight = resources.getDimension(R.dimen.product_listitem_height).toInt()
                        productImageView.layoutParams.height = specialHeight

                    }
                }
            }
            // When prevItems is true the list drawn is the order's lineItemList, so j lines up
            // with the matchingIndex values recorded further down.
            if (prevItems && hiddenItemIndexes!!.contains(j)) {
                itemView.visibility = View.GONE
            }
            productTitle.text = fullFilledLineItem[j].title


            // With remote titles on, the title is INVISIBLE, so its space is kept, until
            // ProductTitleCallback sets the fetched title and shows it.
            if (analytics.showRemoteProductTitle()) {
                productTitle.visibility = View.INVISIBLE
                val pdtlist: ArrayList<ProductModel> = ArrayList()
                val productModel: ProductModel = ProductModel()
                productModel.setProduct_id(fullFilledLineItem[j].productId)
                pdtlist.add(productModel)
                if (pdtlist.size > 0)
                    loadProductTitle(pdtlist, productTitle)
            }

            productImageView.visibility = View.VISIBLE
            val productImageInfo = fullFilledLineItem[j].imageInfo
            val lineItemVariantId = fullFilledLineItem[j].variantId;

            val lineItemUnfullfilledQuantity = fullFilledLineItem[j].quantity;
            // Image choice: the row's own image, else the image of the ordered item with the same
            // variant id, else the no-image icon. While scanning, each non-matching ordered item
            // sets the icon, and a later match replaces it.
            if (productImageInfo != null && !TextUtils.isEmpty(productImageInfo.getSrc())) {
                val imageUrl = productImageInfo.getSrc()
                ImageLoader.loadImage(this, productImageView, imageUrl)
            } else {

                if (orderedLineItem != null) {
                    for (i in orderedLineItem.indices) {
                        val variantId = orderedLineItem[i].variantId
                        if (variantId.equals(lineItemVariantId)) {
                            val productImageInfo_prev = orderedLineItem[i].imageInfo
                            if (productImageInfo_prev != null && !TextUtils.isEmpty(productImageInfo_prev.getSrc())) {
                                val imageUrl = productImageInfo_prev.getSrc()
                                ImageLoader.loadImageWithProgress(applicationContext, productImageView, imageUrl, progressBarImage)
                            } else {
                                productImageView.visibility = View.VISIBLE
                                productImageView.setImageResource(R.drawable.icon_product_no_image)
                            }
                            break
                        } else {
                            productImageView.visibility = View.VISIBLE
                            productImageView.setImageResource(R.drawable.icon_product_no_image)
                        }
                    }
                } else {
                    productImageView.visibility = View.VISIBLE
                    productImageView.setImageResource(R.drawable.icon_product_no_image)
                }
            }
            var productVariant = ""
            // The variant line shows only when the variant title is non-empty and differs from the
            // default_title_value string; productVariant stays empty otherwise.
            if (!TextUtils.isEmpty(fullFilledLineItem[j].variantTitle) && (resources.getString(R.string.default_title_value) != fullFilledLineItem[j].variantTitle)) {
                productVariantTite.visibility = View.VISIBLE
                productVariant = fullFilledLineItem[j].variantTitle!!
                productVariantTite.text = fullFilledLineItem[j].variantTitle
            } else {
                productVariantTite.visibility = View.GONE
            }
            productVariantTite.text = productVariant
            val msg = getString(R.string.msg_quantity)
            productQuantity.text = String.format(msg, fullFilledLineItem[j].quantity.toString())
            if (currencyEnabled) {
                productPrice.text = analytics.formatPriceWithShopCurrency(fullFilledLineItem[j].price.toString())
            } else {
                productPrice.text = analytics.formatPrice(fullFilledLineItem[j].price.toString())
            }

            // Layout "2" hides the variant line and puts the variant before the quantity, e.g.
            // variant "Red" gives "Red   |   " followed by the formatted quantity.
            if (LayoutIdHolder.layoutId.equals("2")) {
                productTitle.setTextColor(ContextCompat.getColor(this, R.color.black))
                productVariantTite.visibility = View.GONE
                if (productVariant != "") {
                    val msg = getString(R.string.msg_quantity)
                    val variantqnty = String.format(msg, fullFilledLineItem[j].quantity.toString())
                    productQuantity.text = (productVariant + "   |   " + variantqnty)
                } else {
                    val msg = getString(R.string.msg_quantity)
                    val variantqnty = String.format(msg, fullFilledLineItem[j].quantity.toString())
                    productQuantity.text = variantqnty
                }
            }

            linearLayoutOrderList.addView(itemView)
            // For a partial fulfillment, the first ordered item with the same variant id is
            // matched. If its quantity equals this row's quantity, the whole item was covered and
            // its index is hidden in the remaining block. Otherwise the ordered item keeps the
            // rest: ordered 5 at a total of 50 with 2 fulfilled becomes quantity 3 at 30. A second
            // fulfillment of 3 then equals the reduced 3, and the item is hidden. With no match
            // nothing changes.
            if (fulFillmentStatus == "PARTIALLY_FULFILLED" && orderedLineItem != null) {
                var matchingIndex = -1
                var nonFullFilledItemQty = -1

                for (index in orderedLineItem.indices) {
                    val orderedLineItemId = orderedLineItem[index].variantId
                    if (orderedLineItemId.equals(lineItemVariantId)) {
                        nonFullFilledItemQty = orderedLineItem[index].quantity
                        matchingIndex = index
                        break
                    }
                }

                if (nonFullFilledItemQty == lineItemUnfullfilledQuantity) {
                    if (matchingIndex != -1) {
                        hiddenItemIndexes!!.add(matchingIndex)

                    }
                } else {
                    if (matchingIndex != -1 && nonFullFilledItemQty != -1) {

                        val orderedItem = orderedLineItem[matchingIndex]
                        val price = orderedItem.price
                        val unitPrice:Double
                        // price is treated as the line total, so dividing by the old quantity
                        // gives the unit price used to rescale it.
                        unitPrice = price.toDouble() / orderedItem.quantity
                        orderedItem.quantity = nonFullFilledItemQty - lineItemUnfullfilledQuantity
                        orderedItem.price = BigDecimal(unitPrice * orderedItem.quantity)
                    }
                }
            }

        }

    }

    /**
     * Fetches the product by id through ProductLoader, and ProductTitleCallback writes the title
     * back. Exceptions thrown while starting the fetch are swallowed, leaving the title invisible.
     */
    private fun loadProductTitle(pList: ArrayList<ProductModel>, productTitle: TextView) {
        try {
            productLoader.fetchProducts(this, pList, compositeDisposable, false, true, metafieldIdentifiers, ProductTitleCallback(productTitle))

        } catch (e: Exception) {
        }

    }

    /**
     * Adds every ordered line item to the cart. For partially fulfilled orders it also adds each
     * fulfillment's items; the ordered items then hold what is left unfulfilled, and those fully
     * fulfilled (hiddenItemIndexes) come with their fulfillment alone. It opens the cart only if
     * something was added, and always tries to dismiss the progress dialog.
     */
    private fun reorderOrder(orderItem: Customer.Order) {
        val lineItems: List<LineItem>? = orderItem.lineItemList
        var hasItems = false
        if (lineItems != null && lineItems.size != 0) {
            // For PARTIALLY_FULFILLED orders the added quantities are the ones renderLineItems
            // left behind, so this needs the fulfillment blocks to have been drawn first: ordered
            // 5 with 2 fulfilled adds 3 here and 2 with the fulfillment below.
            addLineItemsToCart(lineItems.filterIndexed { index, _ ->
                orderItem.fulfillmentStatus != "PARTIALLY_FULFILLED" || !hiddenItemIndexes!!.contains(index)
            })
            hasItems = true
        }
        if (!TextUtils.isEmpty(orderItem.fulfillmentStatus) && orderItem.fulfillmentStatus == "PARTIALLY_FULFILLED"
                && orderItem.fulfillmentItemList != null && orderItem.fulfillmentItemList.size > 0) {
            for (k in 0 until orderItem.fulfillmentItemList.size) {
                val fulfilledItems = orderItem.fulfillmentItemList.get(k).lineItems
                if (fulfilledItems.size > 0) {
                    addLineItemsToCart(fulfilledItems)
                    hasItems = true
                }
            }
        }
        // The cart opens through MainActivityContainer with container id "2" and the cart feature
        // title, the same route as the toolbar cart icon.
        try {
            if (hasItems) {
                analyticsHelper.sendReOrderAnalytics(this, orderItem.name)
                val featureObject = JSONObject()
                featureObject.put("feature_name", analytics.getFeatureTitle(getString(R.string.config_shop_cart)))
                featureObject.put("container_id", "2")
                val intent = Intent(applicationContext, MainActivityContainer::class.java)
                intent.putExtra("feature_details", featureObject.toString())
                startActivity(intent)
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
            }
            loadingDialog!!.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Turns each line item that has a variant id into a one-variant ProductModel wrapped in a
     * ShoppingCartItem; items without a variant id are skipped.
     */
    private fun addLineItemsToCart(lineItemList: List<LineItem>) {

        val gson = Gson()
        for (index in lineItemList.indices) {
            val lineItem = lineItemList[index]
            if (!TextUtils.isEmpty(lineItem.variantId)) {
                val prodModel = ProductModel()
                prodModel.setProduct_id(lineItem.productId)
                // Published-at is the literal text "PublishedAt", not a value from the order.
                prodModel.setPublished_at("PublishedAt")
                prodModel.setTitle(lineItem.title)
                val variant = Variant()
                variant.setVariants_Id(lineItem.variantId)
                variant.setTitle(lineItem.variantTitle)
                // Quantity checking is turned off for the variant, and the cart item points at
                // variant index 0, the only entry in its variant list.
                variant.setQuantityCheck(false)
                variant.setPrice(lineItem.price.toFloat())
                val variantList = ArrayList<Variant>()
                variantList.add(variant)
                prodModel.setVariantList(variantList)
                prodModel.setImageInfo(lineItem.imageInfo)
                val imageInfos = arrayListOf(lineItem.imageInfo)
                prodModel.setImageInfoList(imageInfos)
                // The model is serialised before setJsonObject, so the stored JSON is a snapshot
                // that does not contain itself.
                val variantObject = gson.toJson(prodModel)
                prodModel.setJsonObject(variantObject)
                val shoppingCartItem = ShoppingCartItem()
                shoppingCartItem.setProduct(prodModel)
                shoppingCartItem.setQuantity(lineItem.quantity)
                shoppingCartItem.setVariantIndex(0)
                shoppingCartItem.setVariant_id(lineItem.variantId)
                // Custom attributes are copied into a LinkedHashMap, which keeps their order, and
                // only when there are any.
                if (lineItem.customAttributes != null && lineItem.customAttributes.size > 0) {
                    shoppingCartItem.setCustomAttributes(LinkedHashMap(lineItem.customAttributes))
                }
                val bundle = Bundle()
                bundle.putString("TAG", getString(R.string.add))
                bundle.putString("SOURCE PAGE", getString(R.string.tag_analytics_trackorder))
                bundle.putBoolean("is_added_to_cart", false)
                bundle.putParcelable(getString(R.string.cart_item), shoppingCartItem)
                addItemToCart(shoppingCartItem, bundle)
            }
        }
    }

    /**
     * Marks the item as available for sale with an available quantity of -1 and turns a missing
     * selling plan id into an empty string. It then adds the item to the in-memory LocalCart using
     * the excluded_attributes preference, and writes it through CartService with the add operation
     * and the item's quantity.
     */
    private fun addItemToCart(shoppingCartItem: ShoppingCartItem, bundle: Bundle) {

        shoppingCartItem.setAvailQuantity(-1)
        shoppingCartItem.setAvailableForSale(true)
        if (shoppingCartItem.getSelling_plan_id() == null) {
            shoppingCartItem.setSelling_plan_id("")
        }
        cartService = CartService(this)
        CartItemHelper.addCartItem(LocalCart.getInstance(), shoppingCartItem, false, prefs.getString("excluded_attributes", ""))

        if (cartService != null) {
            cartService!!.performDBOperation(shoppingCartItem, R.string.add, shoppingCartItem.getQuantity())
        }

    }


    /**
     * Keeps, in their original order, the action objects whose conditions match this order; an
     * empty input gives an empty array. getJSONObject throws if an entry is not an object.
     */
    private fun filterActions(jsonArray: JSONArray): JSONArray {

        val filteredArray = JSONArray()
        for (index in 0..jsonArray.length() - 1) {
            val json = jsonArray.getJSONObject(index)
            if (matchesConditions(json)) {
                filteredArray.put(json)
            }
        }
        return filteredArray
    }

    //-----Method check order which matches row condition
    private fun matchesConditions(json: JSONObject): Boolean {

        if (!json.isNull("conditions")) {
            try {
                val conditions = json.optJSONArray("conditions")
                val configModel = ConfigModel()
                configModel.`object3` = (order!!)
                val isShowItem = productLoader.checkConditions(conditions, configModel)
                return isShowItem
            } catch (e: JSONException) {
            }
            return true
        } else {
            return true
        }
    }


    /**
     * Holds the button definitions for one row. customStyle is true for the per-fulfillment rows
     * from renderOrderItems and false for the order-level row; it selects both the look and which
     * tap branches run. Custom-style tracking taps overwrite orderStatusUrl, so a later tap on the
     * same row starts from that value.
     */
    inner class OrderButtonsAdapter(private val buttons: JSONArray, private val customStyle: Boolean, private var orderStatusUrl: String, private var fulfillment: Fulfillment?, private var orderItem: Customer.Order) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createButtonHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindButton(holder as ButtonViewHolder, position)
        }

        /**
         * All buttons share one view type.
         */
        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getItemCount(): Int {
            return buttons.length()
        }

        fun createButtonHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_order_details_button, null)
            return ButtonViewHolder(itemView)
        }

        /**
         * Labels pass through LabelFormatter; the order-level row in layout "2" wraps them in bold
         * black HTML, and a missing label leaves the text empty.
         */
        fun bindButton(viewHolder: ButtonViewHolder, i: Int) {
            val json = buttons.getJSONObject(i)
            if (json.has("label")) {
                val lable = json.getString("label")
                if (customStyle || (!LayoutIdHolder.layoutId.equals("2"))) {
                    viewHolder.textView.text = lable?.let { LabelFormatter.format(it) }
                } else {

                    viewHolder.textView.text = Html.fromHtml("<font color='#000000'><strong>" + lable?.let { LabelFormatter.format(it) } + "</strong></font>")

                }
            } else {
                viewHolder.textView.text = ""
            }

            // Buttons are centred unless the selected language's country code is "ar", in which
            // case the layout's own gravity stays.
            if (AppConfig.clientBasicInfo.getSelectedLanguage() == null || AppConfig.clientBasicInfo.getSelectedLanguage().getCountry_code() != "ar")
                viewHolder.relativeLay.gravity = Gravity.CENTER

            // In custom rows the first button gets a left margin of one sixth of the screen width,
            // e.g. 180 px on a 1080 px wide screen, or a 30 px left margin for "ar". When the
            // language is not "ar", dividers show after every button but the last.
            if (customStyle) {
                viewHolder.textView.setPadding(30, 0, 30, 0)
                if (i == 0) {
                    val displaymetrics = resources.displayMetrics
                    val leftMarginNew = (displaymetrics.widthPixels) / 6
                    val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    if (AppConfig.clientBasicInfo.getSelectedLanguage() != null && AppConfig.clientBasicInfo.getSelectedLanguage().getCountry_code() == "ar")
                        params.setMargins(30, 0, 0, 0)
                    else
                        params.setMargins(leftMarginNew, 0, 30, 0)

                    viewHolder.relativeLay.layoutParams = params

                }
                viewHolder.relativeLay.setBackgroundResource(R.color.white)
                if (AppConfig.clientBasicInfo.getSelectedLanguage() == null || AppConfig.clientBasicInfo.getSelectedLanguage().getCountry_code() != "ar")
                    if (i < buttons.length() - 1) {
                        viewHolder.vw.visibility = View.VISIBLE
                    } else {
                        viewHolder.vw.visibility = View.GONE
                    }

                if (i <= buttons.length() - 1) {
                    viewHolder.relativeLay.setBackgroundResource(R.drawable.rectangle_black_border)
                    viewHolder.textView.setPadding(60, 15, 60, 15)
                } else {
                    viewHolder.relativeLay.setBackgroundResource(R.color.white)
                }

            } else {
                // The order-level row in layout "2" gives the first button a grey right border,
                // the last one a black border and those between grey square borders; a single
                // button counts as first and gets the grey right border.
                if (LayoutIdHolder.layoutId == "2") {
                    if (i == 0) {
                        viewHolder.relativeLay.setBackgroundResource(R.drawable.rectangle_gray_border_right)
                    } else if (i == buttons.length() - 1) {
                        viewHolder.relativeLay.setBackgroundResource(R.drawable.rectangle_black_border)
                    } else {
                        viewHolder.relativeLay.setBackgroundResource(R.drawable.rectangle_gray_border_square)
                    }
                }
            }

            // The refresh flag is stored before any action starts, so onResume refetches the order
            // when the user comes back. A value of false clears a flag set by an earlier tap.
            viewHolder.itemView.setOnClickListener {
                if (json.has("requires_refresh_after_action")) {
                    refreshOnResume = json.getBoolean("requires_refresh_after_action")
                }
                // Custom rows handle tracking and webview; their reorder entry does nothing.
                if (customStyle) {
                    if (json.has("link_type") && !TextUtils.isEmpty(json.getString("link_type"))) {
                        val linkType = json.getString("link_type")

                        when (linkType) {

                            "tracking" -> {
                                // The tracking page receives the order id, both statuses and each
                                // fulfillment's line items as a Gson JSON string under data_json.
                                // Nothing opens unless the action has a script; the script's url,
                                // if present, replaces orderStatusUrl, and request_method is
                                // passed along.
                                val orderJson = JSONObject()
                                orderJson.put("order_id", orderItem.id)
                                orderJson.put("financial_status", orderItem.financialStatus)
                                orderJson.put("fulfilment_status", orderItem.fulfillmentStatus)
                                val fulfilmentArray = JSONArray()
                                for (orderFulfillment in orderItem.fulfillmentItemList) {
                                    val fulfilledLineItemJson = JSONObject()
                                    fulfilledLineItemJson.put("fulfiled_lineitem", Gson().toJson(orderFulfillment.lineItems))
                                    fulfilmentArray.put(fulfilledLineItemJson)
                                }
                                orderJson.put("fulfilment_List", fulfilmentArray)
                                val featureObject = JSONObject()
                                val elments_json = JSONObject()
                                if (!json.isNull("script")) {
                                    val scriptObject = json.getJSONObject("script")
                                    if (!scriptObject.isNull("url")) {
                                        orderStatusUrl = scriptObject.getString("url")
                                        if (scriptObject.has("request_method")) {
                                            elments_json.put("request_method", scriptObject.getString("request_method"))
                                        }
                                    }
                                    orderStatusUrl = replaceUrlPlaceholders(orderStatusUrl)
                                    try {
                                        if (json.has("label"))
                                            featureObject.put("feature_name", json.getString("label"))
                                        featureObject.put("container_id", "4")
                                        elments_json.put("webview_url", orderStatusUrl)
                                        featureObject.put("elements_json", elments_json)
                                        featureObject.put("data_json", orderJson)
                                        featureObject.put("SOURCE PAGE", getString(R.string.tag_analytics_my_order_details))
                                        // Opened for a result with request code 301;
                                        // onActivityResult adds nothing to the base class, and any
                                        // refresh comes from onResume instead.
                                        val intent = Intent(this@MyOrdersDetailsActivity, MainActivityContainer::class.java)
                                        intent.putExtra("feature_details", featureObject.toString())
                                        startActivityForResult(intent, 301)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            "webview" -> {
                                // Works like tracking but sends no data_json, and the script URL
                                // goes into a local variable, so orderStatusUrl keeps its value.
                                val featureObject = JSONObject()
                                val elments_json = JSONObject()
                                if (!json.isNull("script")) {
                                    val scriptObject = json.getJSONObject("script")
                                    // A script URL opens in place of the fulfillment's tracking URL.
                                    var webviewUrl = orderStatusUrl
                                    if (!scriptObject.isNull("url")) {
                                        webviewUrl = scriptObject.getString("url")
                                        if (scriptObject.has("request_method")) {
                                            elments_json.put("request_method", scriptObject.getString("request_method"))
                                        }
                                    }
                                    webviewUrl = replaceUrlPlaceholders(webviewUrl)
                                    try {
                                        if (json.has("label"))
                                            featureObject.put("feature_name", json.getString("label"))
                                        featureObject.put("container_id", "4")
                                        elments_json.put("webview_url", webviewUrl)
                                        featureObject.put("elements_json", elments_json)
                                        featureObject.put("SOURCE PAGE", getString(R.string.tag_analytics_my_order_details))
                                        val intent = Intent(this@MyOrdersDetailsActivity, MainActivityContainer::class.java)
                                        intent.putExtra("feature_details", featureObject.toString())
                                        startActivityForResult(intent, 301)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                }

                            }
                            "reorder" -> {

                            }



                        }

                    }
                } else {
                    // Order-level taps cover reorder, tracking and the two web-view types named by
                    // string resources; cancel_order does nothing here.
                    if (json.has("link_type") && !TextUtils.isEmpty(json.getString("link_type"))) {
                        val linkType = json.getString("link_type")
                        val type = json.getString("label")
                        when (linkType) {
                            "reorder" -> {
                                // The dialog is shown, then reorderOrder runs on the main thread
                                // and dismisses it at the end.
                                if (loadingDialog == null) {
                                    loadingDialog = ImageLoader.createProgressDialog(this@MyOrdersDetailsActivity, getString(R.string.please_wait), layoutInflater)
                                }
                                loadingDialog!!.show()
                                reorderOrder(order!!)
                            }
                            "cancel_order" -> {

                            }
                            "tracking" -> {
                                try {
                                    val orderItem = order!!
                                    var statusUrl = orderItem.customerUrl
                                    // tracking_type picks the URL: "statusUrl" uses the order
                                    // status URL, "customUrl" the script url with placeholders
                                    // filled, and "customerUrl" or any other value keeps the
                                    // order's customerUrl. "customUrl" without a script also keeps
                                    // customerUrl. A missing tracking_type throws, is caught
                                    // below, and nothing opens.
                                    val trackingType = json.getString("tracking_type")
                                    val featureObject = JSONObject()
                                    val elments_json = JSONObject()
                                    when (trackingType) {
                                        "statusUrl" ->
                                            statusUrl = order!!.orderStatusUrl

                                        "customUrl" ->
                                            if (!json.isNull("script")) {
                                                val scriptObject = json.getJSONObject("script")
                                                if (!scriptObject.isNull("url")) {
                                                    statusUrl = scriptObject.getString("url")
                                                    if (scriptObject.has("request_method")) {
                                                        elments_json.put("request_method", scriptObject.getString("request_method"))
                                                    }
                                                }
                                                statusUrl = replaceUrlPlaceholders(statusUrl)
                                            }

                                        "customerUrl" -> {
                                        }

                                    }
                                    try {
                                        if (json.has("label"))
                                            featureObject.put("feature_name", json.getString("label"))
                                        featureObject.put("container_id", "4")
                                        elments_json.put("webview_url", statusUrl)
                                        featureObject.put("elements_json", elments_json)

                                        val intent = Intent(this@MyOrdersDetailsActivity, MainActivityContainer::class.java)
                                        intent.putExtra("feature_details", featureObject.toString())
                                        startActivity(intent)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }


                                } catch (e: Exception) {

                                }
                            }
                            // These link types are matched against the values of string resources
                            // at tap time. external_webview hands the filled script URL to
                            // openExternalLink, while webview opens it in MainActivityContainer
                            // with the order name as its title.
                            getString(R.string.external_webview) -> {
                                if (!json.isNull("script")) {
                                    val scriptObject = json.getJSONObject("script")
                                    if (!scriptObject.isNull("url")) {
                                        val url = scriptObject.getString("url")
                                        openExternalLink(replaceUrlPlaceholders(url))
                                    }
                                }
                            }
                            getString(R.string.webview) -> {
                                val featureObject = JSONObject()
                                val elments_json = JSONObject()
                                if (!json.isNull("script")) {
                                    val scriptObject = json.getJSONObject("script")
                                    if (!scriptObject.isNull("url")) {
                                        val url = scriptObject.getString("url")
                                        val finalUrl = replaceUrlPlaceholders(url)
                                        try {
                                            val orderItem = order!!
                                            featureObject.put("feature_name", orderItem.name)
                                            featureObject.put("container_id", "4")
                                            elments_json.put("webview_url", finalUrl)
                                            featureObject.put("elements_json", elments_json)
                                            val intent = Intent(this@MyOrdersDetailsActivity, MainActivityContainer::class.java)
                                            intent.putExtra("feature_details", featureObject.toString())
                                            startActivity(intent)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }


                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        /**
         * Looks up the label, its container and the divider once per holder.
         */
        inner class ButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val textView: TextView
            lateinit var relativeLay: RelativeLayout
            lateinit var vw: View

            init {
                this.textView = itemView.findViewById(R.id.textview_repeat_order)
                relativeLay = itemView.findViewById(R.id.relative_order_repeat_order)
                vw = itemView.findViewById(R.id.vw)
            }
        }
    }

    /**
     * Hides search and shows the cart icon with its badge; tapping the icon opens the cart
     * container, as reorderOrder does.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu?.findItem(R.id.action_search) != null) {
            menu.findItem(R.id.action_search).setVisible(false)
        }
        val cartItem = menu?.findItem(R.id.action_cart)
        if (cartItem != null) {
            cartItem.setVisible(true)
            val actionView: View? = cartItem.actionView
            var cartTextView: View? = actionView?.findViewById(R.id.cart_custom_menu_textView)
            cartBadge = cartTextView as TextView
            updateCartBadge()

            actionView?.setOnClickListener {
                try {
                    val featureObject = JSONObject()
                    featureObject.put("feature_name", analytics.getFeatureTitle(getString(R.string.config_shop_cart)))
                    featureObject.put("container_id", "2")
                    val intent = Intent(applicationContext, MainActivityContainer::class.java)
                    intent.putExtra("feature_details", featureObject.toString())
                    startActivity(intent)
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return true
    }

    /**
     * A positive cart count shows as a number; zero or less clears the badge.
     */
    private fun updateCartBadge() {
        if (localCart != null) {
            val count = CartItemHelper.getCartCount(localCart)
            if (count > 0) {
                cartBadge.setText(count.toString())
            } else {
                cartBadge.setText("")
            }
        } else {
            cartBadge.setText("")
        }
    }


    @Throws(UnsupportedEncodingException::class)
    fun replaceUrlPlaceholders(url: String): String {

        var replacedUrl = url
        if (Utility.getInstance(this).IsUserLoggedIn() && SDKUtility.getCustomer() != null) {

            if (url.contains("REPLACE_CUSTOMER_EMAIL")) {

                replacedUrl = url.replace("REPLACE_CUSTOMER_EMAIL", SDKUtility.getCustomer().email)
            }
            if (replacedUrl.contains("REPLACE_CUSTOMER_ID")) {

                replacedUrl = replacedUrl.replace("REPLACE_CUSTOMER_ID", SDKUtility.getCustomer().id)
            }

        }
        if (replacedUrl.contains("REPLACE_STATUS_URL")) {

            replacedUrl = replacedUrl.replace("REPLACE_STATUS_URL", order!!.orderStatusUrl!!)
        }
        if (replacedUrl.contains("REPLACE_ORDER_ID")) {

            replacedUrl = replacedUrl.replace("REPLACE_ORDER_ID", order!!.id.toString())
        }
        if (replacedUrl.contains("REPLACE_ORDER_NAME")) {
            var orderName = order!!.name
            orderName = URLEncoder.encode(orderName, "utf-8")
            replacedUrl = replacedUrl.replace("REPLACE_ORDER_NAME", orderName)
        }
        if (replacedUrl.contains("REPLACE_CUSTOMER_URL")) {

            replacedUrl = replacedUrl.replace("REPLACE_CUSTOMER_URL", order!!.customerUrl!!)
        }
        if (replacedUrl.contains("REPLACE_SHOP_DOMAIN")) {

            replacedUrl = replacedUrl.replace("REPLACE_SHOP_DOMAIN", AppConfig.clientBasicInfo.getMyshopify_domain())
        }
        if (replacedUrl.contains("REPLACE_SHOP_URL")) {

            replacedUrl = replacedUrl.replace("REPLACE_SHOP_URL", "https://" + Utility.getInstance(this).getShop_url())
        }
        if (replacedUrl.contains("REPLACE_TRACKING_URL")) {

            replacedUrl = replacedUrl.replace("REPLACE_TRACKING_URL", AppConfig.clientBasicInfo.getMyshopify_domain())
        }
        return replacedUrl
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


    }

    /**
     * Refetches the order by its graphqlId through OrderDetailsRequest. A response replaces order
     * and rebinds the whole screen; an error is ignored, and the screen keeps the data it had.
     */
    private fun refreshOrderFromShopify() {
        val orderRepository = OrderDetailsRequest(AppExecutors.getInstance(), SDKUtility.graphClient(), applicationContext, getString(R.string.tag_analytics_checkout))
        orderRepository.fetchOrder(ID(order!!.graphqlId), object : ApiCallbacks.ResponseCallback<Customer.Order> {
            override fun onError(e: Throwable?) {
                if (e != null) {
                    try {
                        e.localizedMessage
                    } catch (ex: Exception) {
                    }
                }

            }

            override fun onResponse(response: Customer.Order) {
                val order = response
                try {
                    this@MyOrdersDetailsActivity.order = order
                    bindOrderDetails()
                } catch (e: Exception) {
                }
            }
        })

    }

    /**
     * Clears the CartService created by the most recent addItemToCart, if there was one.
     */
    override fun onDestroy() {
        if (cartService != null) {
            cartService!!.clearService()
        }
        super.onDestroy()
    }


    override fun onServiceBound(name: ComponentName, binder: IBinder) {

    }
}
