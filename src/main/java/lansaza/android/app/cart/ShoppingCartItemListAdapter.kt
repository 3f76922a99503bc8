/*
 * Feeds a RecyclerView with a shopping cart. It shows one row per ShoppingCartItem, then a footer
 * with order totals, checkout and coupon controls, then a block for pre-order integrations, and,
 * when footerMessage is non-empty, a text row. The constructor gathers shared singletons and
 * preferences once, and layoutId picks one of two row layouts: CartItemBinding bound by
 * bindListItem, or CartItem29Binding bound by bindItem29, each with its own quantity, variant and
 * image binders. The adapter changes no cart data itself: quantity edits, removals, coupon and
 * checkout taps all go out through CartActionListener, and the owner updates the list and rebinds.
 * getItemCount must run before getItemViewType, because it sets the FOOTER_COUNT that
 * getItemViewType reads.
 */
package lansaza.android.app.cart

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import lansaza.android.app.R
import lansaza.android.app.activities.ProductDetailsActivity
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.adapter.ConditionMatcher
import lansaza.android.app.adapter.ImageLoader
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.CartItem29Binding
import lansaza.android.app.databinding.CartItemBinding
import lansaza.android.app.databinding.FooterMessageBinding
import lansaza.android.app.databinding.IntegrationViewBinding
import lansaza.android.app.databinding.OrderDetailRowBinding
import lansaza.android.app.databinding.QuantityDialogBinding

import com.squareup.picasso.Picasso
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.common.SDKUtility

import java.net.URLDecoder
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

import privaza.android.baselib.ImageTransformation
import privaza.android.baselib.PicassoProvider
import privaza.android.baselib.customView.PicassoImageLoadedCallback
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ImageConfigModel
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ProductOptions
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant
import privaza.android.baselib.model.integrations.CartLocalDeliveryModel
import privaza.android.baselib.network.InternetChecker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.LocalStorage
import privaza.android.baselib.prefs.SecurePrefs

/**
 * Takes the footer and integration views as ready-made bindings that the caller owns, so every
 * footer or integration holder wraps that same view, and validateIntegrations reads the
 * integration section straight from it. mContext must be an Activity, because init casts it to
 * one.
 */
class ShoppingCartItemListAdapter(
        private val shopping_cart: ArrayList<ShoppingCartItem>?,
        private val footerMessage: String?,
        private val footerMessageTextColor: String?,
        shoppingCartItemListener: CartActionListener,
        private val variantErrorsMap: HashMap<String, String>?,
        private val showCompareAtPrice: Boolean,
        private val showPercentOff: Boolean,
        private val showFooterCoupon: Boolean,
        mContext: Context,
        sdkUtility: SDKUtility,
        private val masterIntList: ArrayList<IntegrationsModel>?,
        private val postOrderIntList: ArrayList<IntegrationsModel>?,
        private val preOrderIntegrationList: ArrayList<IntegrationsModel>?,
        private val integrationTitle: String,
        private val viewFooterBinding: CartFooterBinding,
        private val integrationViewBinding: IntegrationViewBinding,
        private val layoutId: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val listener: CartActionListener = shoppingCartItemListener
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; onCreateViewHolder throws for any other code.
     */
    private val TYPE_ITEM: Int = 1
    /**
     * getItemCount rewrites this to 2 when there is no footer message or 3 when there is one, and
     * getItemViewType uses whatever value that last call left.
     */
    private var FOOTER_COUNT: Int = 2
    private val TYPE_FOOTER: Int = 2

    private val TYPE_INTEGRATION: Int = 3
    /**
     * The message row exists only when footerMessage is non-empty, and it is always the last
     * position.
     */
    private val TYPE_FOOTER_MESSAGE = 4

    /**
     * Copied from the constructor arguments in init, so these are nullable only by declaration;
     * the many !! uses below hold once init has run.
     */
    private var mContext: Context? = null
    private var sdkUtility: SDKUtility? = null
    private var picasso: Picasso? = null
    /**
     * Read once from AppConfig at construction, so a later change to the image view type reaches
     * only a newly built adapter.
     */
    private var imageConfigModel: ImageConfigModel? = null
    private var appFunctions: privaza.android.baselib.prefs.AnalyticsTracker? = null
    private var pref: SecurePrefs? = null
    /**
     * Checked before every quantity change or removal, so those requests go to the listener only
     * while a connection is reported.
     */
    private var networkStateChecker: InternetChecker? = null
    private var sessionManager: LocalStorage? = null
    /**
     * Shared matcher used by bindQuantityLimit to test the hide_lineitem_cta conditions against a
     * product.
     */
    private var conditionMatcher: ConditionMatcher? = null
    /**
     * Service built over the same context; it supplies the footer's order detail rows and the
     * buy-one-get-one check in bindQuantity.
     */
    private var CartFnObj: CartService? = null
    /**
     * The same context cast to Activity. It starts the product details screen, supplies the
     * focused view for hiding the keyboard, and builds the edit-quantity dialog.
     */
    private var localInstance: Activity? = null

    init {
        this.mContext = mContext
        this.sdkUtility = sdkUtility
        // One Picasso instance is taken per adapter and reused for every image request made by the
        // row binders.
        picasso = PicassoProvider.with(mContext)
        imageConfigModel = AppConfig.clientBasicInfo.imageConfigModel
        appFunctions = privaza.android.baselib.prefs.AnalyticsTracker.getInstance(mContext)
        // Holds the preferences read during binding: the subscription flag and type,
        // quantity-limit rules, the tax note switch and the mobile discount text.
        pref = SecurePrefs(mContext, mContext.packageName)
        // appFunctions is assigned twice; this second value, from the application context, is the
        // one kept.
        appFunctions = privaza.android.baselib.prefs.AnalyticsTracker.getInstance(mContext.applicationContext)
        networkStateChecker = InternetChecker.getInstance(mContext.applicationContext)
        sessionManager = LocalStorage.getInstance(mContext)
        conditionMatcher = ConditionMatcher.getInstance()
        CartFnObj = CartService(mContext)
        // Throws ClassCastException when the adapter is built with a non-Activity context, such as
        // the application context.
        localInstance = mContext as Activity
    }

    // The rows after the cart items are: footer, integrations and, when a footer message is set, the message row
    override fun getItemViewType(position: Int): Int {
        // count uses FOOTER_COUNT rather than the current footerMessage, so it is right only after
        // getItemCount has set it. With 3 items and no message, count is 5: positions 0 to 2 are
        // items, 3 is the footer and 4 is integrations. With a message, count is 6 and positions
        // 3, 4 and 5 are the footer, integrations and message.
        val count = if (shopping_cart != null) shopping_cart.size + FOOTER_COUNT else 0
        if (TextUtils.isEmpty(footerMessage)) {
            if (position == count - 1) {
                return TYPE_INTEGRATION
            } else if (position == count - 2) {
                return TYPE_FOOTER
            }
        } else {
            if (position == count - 1) {
                return TYPE_FOOTER_MESSAGE
            } else if (position == count - 2) {
                return TYPE_INTEGRATION
            } else if (position == count - 3) {
                return TYPE_FOOTER
            }
        }
        // A null cart gives a count of 0, so every position falls through to TYPE_ITEM;
        // getItemCount then returns 0, so no position is asked for.
        return TYPE_ITEM
    }

    override fun getItemCount(): Int {
        // An empty or null cart shows nothing at all, not even the footer, the integrations or the
        // message row.
        if (shopping_cart != null && shopping_cart.size > 0) {
            FOOTER_COUNT = if (TextUtils.isEmpty(footerMessage))
                2
            else
                3
            return shopping_cart.size + FOOTER_COUNT
        }
        return 0
    }

    /**
     * Ids are just positions, so an item's id changes whenever a row before it is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Item rows are inflated per holder, while footer and integration holders wrap the caller's
     * single bindings, and only the message row inflates a fresh footer view.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        // -1 means keep the XML size; the holders resize the image only when width is not -1.
        var imageWidth = -1
        var imageHeight = -1
        when (viewType) {
            TYPE_ITEM -> {
                if (imageConfigModel != null) {
                    val imageSize = imageConfigModel!!.image_view_type
                    // square sets the height equal to the product_listitem_width dimension, and
                    // vertical makes the image 1.5 times taller, so a 120 px width gives 180 px.
                    // Any other image_view_type, or a null imageConfigModel, leaves both values at
                    // -1.
                    if (imageSize == "square") {
                        imageWidth = mContext!!.resources.getDimension(R.dimen.product_listitem_width).toInt()
                        imageHeight = imageWidth
                    } else if (imageSize == "vertical") {
                        imageWidth = mContext!!.resources.getDimension(R.dimen.product_listitem_width).toInt()
                        imageHeight = (imageWidth * 1.5).toInt()
                    }
                }
                // Only a layoutId equal to the layout_id_cart_2 string uses the CartItemBinding
                // row; any other value gets CartItem29Binding. onBindViewHolder makes the same
                // test, so the two must stay in step or the holder cast inside the binders fails.
                if (layoutId == mContext!!.getString(R.string.layout_id_cart_2)) {
                    val cartItemBinding = CartItemBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
                    vh = ListItemRecyclerHolder(cartItemBinding, imageWidth, imageHeight, mContext!!)
                } else {
                    val cartItemBinding = CartItem29Binding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
                    vh = ListItem29RecyclerHolder(cartItemBinding, imageWidth, imageHeight, mContext!!)

                }
            }
            // Wraps the caller's single footer binding instead of inflating one, so each footer
            // holder shares that one view and its state.
            TYPE_FOOTER -> vh = FooterRecyclerHolder(viewFooterBinding)
            TYPE_INTEGRATION -> vh = IntegrationRecyclerHolder(integrationViewBinding)
            TYPE_FOOTER_MESSAGE -> {
                val footerMessageBinding = FooterMessageBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
                vh = FooterMessageRecyclerHolder(footerMessageBinding)
            }
            else -> throw NullPointerException("Expression 'view' must not be null")
        }
        return vh
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder.itemViewType) {
            // Any exception while binding an item, including JSON, cast or null errors in the
            // binders below, is printed and the rest of that row's binding is skipped. The
            // recycled view then keeps whatever it showed before.
            TYPE_ITEM -> try {
                if (layoutId == mContext!!.getString(R.string.layout_id_cart_2)) {
                    bindListItem(viewHolder, position)
                } else {
                    bindItem29(viewHolder, position)
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            TYPE_FOOTER -> {
                val footerViewHolder = viewHolder as FooterRecyclerHolder
                // The total is computed at bind time and captured by the checkout listener, so the
                // footer must be rebound after cart changes for checkout to receive the new total.
                val orderTotalAmount = bindOrderDetails(footerViewHolder.binding, shopping_cart)
                footerViewHolder.binding.btnCheckout.setOnClickListener { v ->
                    listener.onViewClicked(v)
                    listener.onCheckoutClicked(orderTotalAmount)
                }
                // Coupon controls are wired only for the layout_id_cart_2 layout; the other layout
                // shows order details and checkout without them.
                if (layoutId == mContext!!.getString(R.string.layout_id_cart_2)) {
                    bindFooter(footerViewHolder.binding)
                    footerViewHolder.binding.layoutCoupon.setOnClickListener { v ->
                        if (footerViewHolder.binding.layoutAppliedCoupon.visibility == View.GONE) {
                            listener.onViewClicked(v)
                            listener.onApplyCouponClicked()
                        }
                    }
                    footerViewHolder.binding.imgRemoveCoupon.setOnClickListener { view ->
                        listener.onViewClicked(view)
                        // The confirmation text is passed to the listener, which decides how to
                        // confirm and remove the coupon.
                        listener.onRemoveCouponClicked(mContext!!.getString(R.string.msg_are_you_sure_coupon))
                    }
                }
                // layoutIntegrations is shown whenever postOrderIntList has entries; a null or
                // empty list hides it on every bind.
                if (postOrderIntList != null && postOrderIntList.size > 0) {
                    footerViewHolder.binding.layoutIntegrations.visibility = View.VISIBLE
                } else {
                    footerViewHolder.binding.layoutIntegrations.visibility = View.GONE
                }
            }
            TYPE_INTEGRATION -> {
                try {
                    val vh = viewHolder as IntegrationRecyclerHolder
                    // The listener fills the section in onIntegrationViewBound; this adapter only
                    // shows the section and sets the title. A null or empty
                    // preOrderIntegrationList hides the whole section.
                    if (preOrderIntegrationList != null && preOrderIntegrationList.size > 0) {
                        // An empty integrationTitle leaves the title view as it is, neither
                        // setting its text nor hiding it.
                        if (integrationTitle.isNotEmpty()) {
                            vh.binding.txtIntegrationTitle.text = integrationTitle
                            vh.binding.txtIntegrationTitle.visibility = View.VISIBLE
                        }
                        vh.binding.sectionIntegrations.visibility = View.VISIBLE
                        listener.onIntegrationViewBound(vh.binding)
                    } else {
                        vh.binding.sectionIntegrations.visibility = View.GONE
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
            TYPE_FOOTER_MESSAGE -> {
                // Holders for this type come only from FooterMessageBinding in onCreateViewHolder,
                // so the cast matches.
                val vh = viewHolder as FooterMessageRecyclerHolder
                if (!TextUtils.isEmpty(footerMessage)) {
                    if (!TextUtils.isEmpty(footerMessageTextColor)) {
                        // Color.parseColor throws IllegalArgumentException for text it cannot
                        // read, so footerMessageTextColor must be a colour string in a form it
                        // accepts, such as #RRGGBB or a colour name; this branch has no catch
                        // around it.
                        val color = Color.parseColor(footerMessageTextColor)
                        vh.binding.txtFooterMessage.setTextColor(color)
                    }
                    vh.binding.txtFooterMessage.text = footerMessage
                } else {
                    // Clears old text when the message is empty, although getItemCount adds this
                    // row only when footerMessage is non-empty.
                    vh.binding.txtFooterMessage.text = ""
                }
            }
        }

    }

    /**
     * Binds a CartItemBinding row in a fixed order: subscription, variant lookup, title, variant
     * details and prices, quantity, availability, image, then quantity limit. Later steps can
     * override earlier ones. bindAvailability may hide the stepper that bindQuantity showed, and
     * bindQuantityLimit may hide it or show it again.
     */
    private fun bindListItem(holder: RecyclerView.ViewHolder, position: Int) {
        var selectedVariant: Variant? = null
        val viewHolder = holder as ListItemRecyclerHolder
        // position must be below shopping_cart.size; onBindViewHolder sends only TYPE_ITEM
        // positions, which all fall in that range.
        val objshoppingcartitem = shopping_cart!![position]
        val objvar = objshoppingcartitem.product
        val productitemString: String?
        val gson = Gson()
        // Caches the product's Gson form in jsonObject when it is null or empty. This changes the
        // shared ProductModel, and a non-empty value is kept as it is even if the product has
        // changed since.
        if (objvar.jsonObject != null) {
            if (objvar.jsonObject.isEmpty()) {
                productitemString = gson.toJson(objvar)
                objvar.jsonObject = productitemString
            }
        } else {
            productitemString = gson.toJson(objvar)
            objvar.jsonObject = productitemString
        }

        // Runs first because its result, whether subscriptions are to be shown, feeds
        // bindAvailability further down.
        val isSubscriptionPresent = this.bindSubscription(objshoppingcartitem, viewHolder.binding)

        // The cart item's variant_id drives the variant lookup, the error message lookup and the
        // image choice.
        val variantId = objshoppingcartitem.variant_id
        // selectedVariant stays null when the product has no variants or none matches variant_id;
        // bindVariantDetails then only hides the shipping row.
        if (objvar.variantList != null && objvar.variantList.size > 0) {
            val variants: ArrayList<Variant>
            variants = objvar.getVariantList()
            selectedVariant = findVariantById(variants, variantId)
        }

        //Product Title
        if (!TextUtils.isEmpty(objvar.title)) {
            // API 24 and up use the flagged fromHtml, since the one-argument form is deprecated
            // there. The title is treated as HTML, so tags and entities in it are rendered, not
            // shown.
            if (Build.VERSION.SDK_INT >= 24) {
                viewHolder.binding.txtProductTitle.text = Html.fromHtml(objvar.title, Html.FROM_HTML_MODE_LEGACY)
            } else {
                viewHolder.binding.txtProductTitle.text = Html.fromHtml(objvar.title)
            }
        } else {
            viewHolder.binding.txtProductTitle.text = ""
        }
        // Runs after the plain title is set. bindVariantDetails later rewrites txtVariantOptions
        // whenever a variant was found, so its text replaces anything written here.
        appFunctions!!.displayProductTitle(objvar, viewHolder.binding.txtProductTitle, selectedVariant, viewHolder.binding.txtVariantOptions)

        // Variant details run before bindQuantity, which copies txtComparePrice's paint flags,
        // already struck through by then, onto the quantity text.
        bindVariantDetails(selectedVariant, objshoppingcartitem, viewHolder)
        bindQuantity(objshoppingcartitem, viewHolder, position)
        bindAvailability(viewHolder, isSubscriptionPresent, objshoppingcartitem)
        bindItemImage(objvar, viewHolder.binding, variantId)
        // The quantity-limit rules apply only to synced items that are for sale; other items keep
        // the stepper state set by bindQuantity and bindAvailability.
        if (objshoppingcartitem.isAvailableForSale && objshoppingcartitem.isSync == 1) {
            bindQuantityLimit(objvar, viewHolder.binding)
        }

        // Click
        viewHolder.binding.imgViewProductImage.setOnClickListener { v ->
            openProductDetails(objshoppingcartitem, objvar)
        }
    }

    /**
     * Binds a CartItem29Binding row. Unlike bindListItem, it has no subscription, availability,
     * line-discount or quantity-limit steps, and it uses remove and edit controls instead of a
     * stepper.
     */
    private fun bindItem29(holder: RecyclerView.ViewHolder, position: Int) {
        var selectedVariant: Variant? = null
        val viewHolder = holder as ListItem29RecyclerHolder
        val objshoppingcartitem = shopping_cart!![position]
        val objvar = objshoppingcartitem.product
        val productitemString: String?
        val gson = Gson()
        // Same Gson caching as in bindListItem, changing the shared product model the same way.
        if (objvar.jsonObject != null) {
            if (objvar.jsonObject.isEmpty()) {
                productitemString = gson.toJson(objvar)
                objvar.jsonObject = productitemString
            }
        } else {
            productitemString = gson.toJson(objvar)
            objvar.jsonObject = productitemString
        }


        val variantId = objshoppingcartitem.variant_id
        if (objvar.variantList != null && objvar.variantList.size > 0) {
            val variants: ArrayList<Variant>
            variants = objvar.getVariantList()
            selectedVariant = findVariantById(variants, variantId)
        }

        //Product Title
        if (!TextUtils.isEmpty(objvar.title)) {
            if (Build.VERSION.SDK_INT >= 24) {
                viewHolder.binding.txtProductTitle.text = Html.fromHtml(objvar.title, Html.FROM_HTML_MODE_LEGACY)
            } else {
                viewHolder.binding.txtProductTitle.text = Html.fromHtml(objvar.title)
            }
        } else {
            viewHolder.binding.txtProductTitle.text = ""
        }
        appFunctions!!.displayProductTitle(objvar, viewHolder.binding.txtProductTitle, selectedVariant, viewHolder.binding.txtVariantOptions)

        // Quantity is bound before the variant details here, the reverse of bindListItem, so
        // bindQuantity29 copies txtComparePrice's flags before this bind adds strike-through
        // again.
        bindQuantity29(objshoppingcartitem, viewHolder, position)
        bindItemImage29(objvar, viewHolder.binding, variantId)
        bindVariantDetails29(selectedVariant, objshoppingcartitem, viewHolder)

        // Click
        viewHolder.binding.imgViewProductImage.setOnClickListener { v ->
            openProductDetails(objshoppingcartitem, objvar)
        }
    }

    /**
     * Matches ids ignoring case and skips variants with empty ids. The loop does not stop at the
     * first match, so when ids repeat the last match is returned; an empty variantId returns null.
     */
    private fun findVariantById(variants: ArrayList<Variant>, variantId: String): Variant? {
        var selectedVariant: Variant? = null
        for (i in variants.indices) {
            if (!TextUtils.isEmpty(variants[i].variants_Id) && !TextUtils.isEmpty(variantId) && variantId.equals(variants[i].variants_Id, ignoreCase = true)) {
                selectedVariant = variants[i]
            }
        }
        return selectedVariant
    }

    /**
     * Fills the option line, custom attribute lines, per-variant message, prices, percent off,
     * line discounts and shipping for one item. With no selected variant only the shipping row is
     * hidden, and every other view keeps what a recycled row last showed.
     */
    private fun bindVariantDetails(selectedVariant: Variant?, objshoppingcartitem: ShoppingCartItem, viewHolder: ListItemRecyclerHolder) {
        if (selectedVariant != null) {
            var variantstr = ""
            var variantTile = ""

            val productOptionslist: ArrayList<ProductOptions>? = selectedVariant.optionList
            //Product Options
            if (productOptionslist != null) {
                for (i in productOptionslist.indices) {
                    val optionName = productOptionslist[i].name ?: ""
                    // Option names that contain the default title string are left out of the
                    // joined title; option names Red and Large give "Red / Large".
                    if (!optionName.contains(mContext!!.resources.getString(R.string.default_title_value))) {
                        variantTile += optionName
                        if (i < productOptionslist.size - 1) {
                            variantTile = variantTile + " / "
                        }
                    }
                }
            }

            // Falls back to the variant's own title when no option name was kept, unless that
            // title is the default title, compared ignoring case.
            if (variantTile.isEmpty() && !selectedVariant.getTitle().equals(mContext!!.resources.getString(R.string.default_title_value), ignoreCase = true)) {
                variantTile = selectedVariant.getTitle()
            }

            if (objshoppingcartitem.tempCustomAttributes != null && objshoppingcartitem.tempCustomAttributes.size > 0) {
                val tempCustomAttributes = objshoppingcartitem.tempCustomAttributes
                val hidden_display = ArrayList<String>()
                // hide_from_display holds a JSON array of attribute labels to leave out. A value
                // that is not a JSON array throws, and onBindViewHolder's catch then abandons the
                // rest of the row.
                if (tempCustomAttributes.containsKey("hide_from_display")) {
                    val keyhidDisplay = tempCustomAttributes["hide_from_display"]
                    val jsonHiddenAttributes = JSONArray(keyhidDisplay)
                    for (i in 0 until jsonHiddenAttributes.length()) {
                        hidden_display.add(jsonHiddenAttributes.getString(i))
                    }
                }
                // Each attribute that passes the filters adds a bold label line and a value line.
                // Skipped labels are those starting with an underscore, pa_linked_products,
                // hide_from_display itself, and any label listed in it. Labels and values go into
                // the HTML without escaping.
                for ((label, value) in tempCustomAttributes) {
                    if (label.startsWith("_")) {
                        continue
                    }
                    if (label == "pa_linked_products") {
                        continue
                    }
                    if (label == "hide_from_display") {
                        continue
                    }
                    if (hidden_display.contains(label)) {
                        continue
                    }

                    variantstr += "<font color='#000000'><strong>$label : </strong></font><br/>$value<br/>"
                }

            }
            // txtVariantOptions shows the option title and the attribute lines together, split by
            // a line break, and is hidden only when both are empty.
            if (TextUtils.isEmpty(variantTile) && TextUtils.isEmpty(variantstr)) {
                viewHolder.binding.txtVariantOptions.visibility = View.GONE
            } else {
                viewHolder.binding.txtVariantOptions.visibility = View.VISIBLE
                if (Build.VERSION.SDK_INT >= 24) {
                    viewHolder.binding.txtVariantOptions.text = Html.fromHtml("$variantTile<br/>$variantstr", Html.FROM_HTML_MODE_LEGACY)
                } else {
                    viewHolder.binding.txtVariantOptions.text = Html.fromHtml("$variantTile<br/>$variantstr")
                }

            }

            if (!TextUtils.isEmpty(objshoppingcartitem.getVariant_id())) {
                // variantErrorsMap must not be null here, because the !! on a null map throws and
                // onBindViewHolder's catch ends the row's binding. Each stored value is a JSON
                // string with a message and an optional color.
                if (variantErrorsMap?.containsKey(objshoppingcartitem.getVariant_id())!!) {
                    try {
                        val jsonObj = JSONObject(variantErrorsMap?.get(objshoppingcartitem.getVariant_id())!!)
                        // An entry without a message hides the message view. A bad color or
                        // malformed JSON is only printed, and the view keeps its previous state.
                        if (!jsonObj.isNull("message")) {
                            val contentStr = jsonObj.getString("message")
                            if (!jsonObj.isNull("color")) {
                                viewHolder.binding.txtVariantMessage.setTextColor(Color.parseColor(jsonObj.getString("color")))
                            }
                            viewHolder.binding.txtVariantMessage.visibility = View.VISIBLE
                            if (Build.VERSION.SDK_INT >= 24) {
                                viewHolder.binding.txtVariantMessage.text = Html.fromHtml(contentStr, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                viewHolder.binding.txtVariantMessage.text = Html.fromHtml(contentStr)
                            }
                        } else {
                            viewHolder.binding.txtVariantMessage.visibility = View.GONE
                        }

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                } else {
                    viewHolder.binding.txtVariantMessage.visibility = View.GONE
                }
            } else {
                viewHolder.binding.txtVariantMessage.visibility = View.GONE
            }
            val compare_at_price = selectedVariant.original_price
            val price = selectedVariant.price
            // Line discounts are bound between reading the prices and showing them, and they do
            // not depend on the compare-at price.
            bindCartLineDiscounts(objshoppingcartitem, viewHolder)
            // The compare-at price appears only when showCompareAtPrice is on and the value is
            // positive, but the discount check below can hide it again.
            if (showCompareAtPrice && compare_at_price > 0) {
                viewHolder.binding.txtComparePrice.visibility = View.VISIBLE
                viewHolder.binding.txtComparePrice.text = appFunctions!!.formatPrice(compare_at_price.toString(), "product.compare_at_price")
            } else {
                viewHolder.binding.txtComparePrice.visibility = View.GONE
            }
            viewHolder.binding.txtPrice.text = appFunctions!!.formatPrice(price.toString(), "product.price")

            // total_discount counts only when a compare-at price is set. For example, compare_at
            // 50 with total_discount 20 shows the percent text when showPercentOff is on, while
            // compare_at 50 with total_discount 0 hides both the struck price and the percent
            // text.
            val discount = if (compare_at_price != 0f) {
                selectedVariant.total_discount
            } else {
                0f
            }
            if (discount > 0) {
                if (showPercentOff) {
                    val discountCalPer = appFunctions!!.formatPercentage(discount.toString())
                    viewHolder.binding.txtPercentOff.visibility = View.VISIBLE
                    // msg_percentage_off is a format string that takes the formatPercentage result
                    // as its one argument.
                    viewHolder.binding.txtPercentOff.text = String.format(mContext!!.getString(R.string.msg_percentage_off), discountCalPer)
                } else {
                    viewHolder.binding.txtPercentOff.visibility = View.GONE
                }
            } else {
                viewHolder.binding.txtComparePrice.visibility = View.GONE
                viewHolder.binding.txtPercentOff.visibility = View.GONE
            }
            // Strike-through is or-ed in on every bind, so repeating it leaves the flags
            // unchanged.
            viewHolder.binding.txtComparePrice.paintFlags = viewHolder.binding.txtComparePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            // When the variant needs shipping, a positive charge is formatted as a price; zero or
            // less shows the generic shipping-applicable text instead.
            if (selectedVariant.isShippingRequires) {
                viewHolder.binding.layoutShipping.visibility = View.VISIBLE
                if (selectedVariant.shippingCharges > 0) {
                    val shippingCharges = appFunctions!!.formatPrice(selectedVariant.shippingCharges.toString(), "display_price_type_shipping_rate")
                    viewHolder.binding.txtShippingCharges.text = shippingCharges
                } else {
                    viewHolder.binding.txtShippingCharges.text = mContext!!.resources.getString(R.string.shipping_applicable)
                }
            } else {
                viewHolder.binding.layoutShipping.visibility = View.GONE
            }
        } else {
            viewHolder.binding.layoutShipping.visibility = View.GONE
        }
    }

    /**
     * Does the same steps as bindVariantDetails for the other layout, with these differences:
     * labels starting with an underscore are not skipped, there is no fallback to the variant
     * title, no line discounts are bound, and the compare-at price and percent off ignore the
     * showCompareAtPrice and showPercentOff flags.
     */
    private fun bindVariantDetails29(selectedVariant: Variant?, objshoppingcartitem: ShoppingCartItem, viewHolder: ListItem29RecyclerHolder) {
        if (selectedVariant != null) {
            var variantstr = ""
            var variantTile = ""

            val productOptionslist: ArrayList<ProductOptions>? = selectedVariant.optionList
            //Product Options
            if (productOptionslist != null) {
                for (i in productOptionslist.indices) {
                    val optionName = productOptionslist[i].name ?: ""
                    if (!optionName.contains(mContext!!.resources.getString(R.string.default_title_value))) {
                        variantTile += optionName
                        if (i < productOptionslist.size - 1) {
                            variantTile = variantTile + " / "
                        }
                    }
                }
            }

            if (objshoppingcartitem.tempCustomAttributes != null && objshoppingcartitem.tempCustomAttributes.size > 0) {
                val tempCustomAttributes = objshoppingcartitem.tempCustomAttributes
                val hidden_display = ArrayList<String>()
                if (tempCustomAttributes.containsKey("hide_from_display")) {
                    val keyhidDisplay = tempCustomAttributes["hide_from_display"]
                    val jsonHiddenAttributes = JSONArray(keyhidDisplay)
                    for (i in 0 until jsonHiddenAttributes.length()) {
                        hidden_display.add(jsonHiddenAttributes.getString(i))
                    }
                }
                // Filters labels only by pa_linked_products, hide_from_display and the hidden
                // list; underscore-prefixed attributes are shown in this layout.
                for ((label, value) in tempCustomAttributes) {
                    if (label == "pa_linked_products") {
                        continue
                    }
                    if (label == "hide_from_display") {
                        continue
                    }
                    if (hidden_display.contains(label)) {
                        continue
                    }

                    variantstr += "<font color='#000000'><strong>$label : </strong></font><br/>$value<br/>"
                }

            }
            if (TextUtils.isEmpty(variantTile) && TextUtils.isEmpty(variantstr)) {
                viewHolder.binding.txtVariantOptions.visibility = View.GONE
            } else {
                viewHolder.binding.txtVariantOptions.visibility = View.VISIBLE
                if (Build.VERSION.SDK_INT >= 24) {
                    viewHolder.binding.txtVariantOptions.text = Html.fromHtml("$variantTile<br/>$variantstr", Html.FROM_HTML_MODE_LEGACY)
                } else {
                    viewHolder.binding.txtVariantOptions.text = Html.fromHtml("$variantTile<br/>$variantstr")
                }

            }

            if (!TextUtils.isEmpty(objshoppingcartitem.getVariant_id())) {
                if (variantErrorsMap?.containsKey(objshoppingcartitem.getVariant_id())!!) {
                    try {
                        val jsonObj = JSONObject(variantErrorsMap?.get(objshoppingcartitem.getVariant_id())!!)
                        if (!jsonObj.isNull("message")) {
                            val contentStr = jsonObj.getString("message")
                            if (!jsonObj.isNull("color")) {
                                viewHolder.binding.txtVariantMessage.setTextColor(Color.parseColor(jsonObj.getString("color")))
                            }
                            viewHolder.binding.txtVariantMessage.visibility = View.VISIBLE
                            if (Build.VERSION.SDK_INT >= 24) {
                                viewHolder.binding.txtVariantMessage.text = Html.fromHtml(contentStr, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                viewHolder.binding.txtVariantMessage.text = Html.fromHtml(contentStr)
                            }
                        } else {
                            viewHolder.binding.txtVariantMessage.visibility = View.GONE
                        }

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                } else {
                    viewHolder.binding.txtVariantMessage.visibility = View.GONE
                }
            } else {
                viewHolder.binding.txtVariantMessage.visibility = View.GONE
            }
            val compare_at_price = selectedVariant.original_price
            val price = selectedVariant.price
            // Any positive compare-at price is shown here without checking showCompareAtPrice,
            // though a zero discount below still hides it.
            if (compare_at_price > 0) {
                viewHolder.binding.txtComparePrice.visibility = View.VISIBLE
                viewHolder.binding.txtComparePrice.text = appFunctions!!.formatPrice(compare_at_price.toString(), "product.compare_at_price")
            } else {
                viewHolder.binding.txtComparePrice.visibility = View.GONE
            }
            viewHolder.binding.txtPrice.text = appFunctions!!.formatPrice(price.toString(), "product.compare_at_price")

            val discount = if (compare_at_price != 0f) {
                selectedVariant.total_discount
            } else {
                0f
            }
            // Percent off is shown for any positive discount, whatever showPercentOff holds.
            if (discount > 0) {
                val discountCalPer = appFunctions!!.formatPercentage(discount.toString())
                viewHolder.binding.txtPercentOff.visibility = View.VISIBLE
                viewHolder.binding.txtPercentOff.text = String.format(mContext!!.getString(R.string.msg_percentage_off), discountCalPer)
            } else {
                viewHolder.binding.txtComparePrice.visibility = View.GONE
                viewHolder.binding.txtPercentOff.visibility = View.GONE
            }
            viewHolder.binding.txtComparePrice.paintFlags = viewHolder.binding.txtComparePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            if (selectedVariant.isShippingRequires) {
                viewHolder.binding.layoutShipping.visibility = View.VISIBLE
                if (selectedVariant.shippingCharges > 0) {
                    val shippingCharges = appFunctions!!.formatPrice(selectedVariant.shippingCharges.toString(), "display_price_type_shipping_rate")
                    viewHolder.binding.txtShippingCharges.text = shippingCharges
                } else {
                    viewHolder.binding.txtShippingCharges.text = mContext!!.resources.getString(R.string.shipping_applicable)
                }
            } else {
                viewHolder.binding.layoutShipping.visibility = View.GONE
            }
        } else {
            viewHolder.binding.layoutShipping.visibility = View.GONE
        }
    }

    /**
     * Lists each cart-line discount as its URL-decoded title followed by the formatted amount in
     * brackets with a minus sign, one per line, in green. Titles Summer%20Sale and Welcome give
     * "Summer Sale (-" plus the formatted amount plus ")" and a similar Welcome line. URLDecoder
     * also turns "+" into a space, and a malformed escape throws into onBindViewHolder's catch.
     */
    private fun bindCartLineDiscounts(objshoppingcartitem: ShoppingCartItem, viewHolder: ListItemRecyclerHolder) {
        if (objshoppingcartitem.getCartLineDetailsModel() != null && objshoppingcartitem.getCartLineDetailsModel().size > 0) {
            var cartDiscounts = ""
            for (i in 0 until objshoppingcartitem.getCartLineDetailsModel().size) {
                val objDetailsModel = objshoppingcartitem.getCartLineDetailsModel().get(i)
                viewHolder.binding.txtLineDiscounts.visibility = View.VISIBLE
                cartDiscounts += URLDecoder.decode(objDetailsModel.discountTile, "UTF-8") + " (-" + appFunctions!!.formatPrice(objDetailsModel.discountedAmount.toString(), "product.compare_at_price") + ")"
                // A newline is added between entries but not after the last one, so a single
                // discount is one line with no trailing break.
                if (i < objshoppingcartitem.getCartLineDetailsModel().size - 1) {
                    cartDiscounts += "\n"
                }
            }
            viewHolder.binding.txtLineDiscounts.text = cartDiscounts
            viewHolder.binding.txtLineDiscounts.setTextColor(ContextCompat.getColor(mContext!!, R.color.dark_green))
        } else {
            viewHolder.binding.txtLineDiscounts.visibility = View.GONE
        }
    }

    /**
     * Sets the quantity text and availability line from isSync, availQuantity and
     * isAvailableForSale, then wires the stepper or the remove and save buttons. Not synced with
     * availQuantity other than 0 shows not available on the store. An availQuantity of -1 shows a
     * plain quantity. Otherwise, items not for sale are marked out of stock, and for-sale items
     * may show the "only N available" note.
     */
    private fun bindQuantity(objshoppingcartitem: ShoppingCartItem, viewHolder: ListItemRecyclerHolder, position: Int) {
        // The inner check only sets isAvailable to true again, so isAvailable is simply
        // availQuantity != -1.
        var isAvailable = objshoppingcartitem.availQuantity != -1
        if (isAvailable) {
            if (objshoppingcartitem.availQuantity >= 0) {
                isAvailable = true
            }
        }

        // The row takes the synced path when isSync is 1 or when availQuantity is 0.
        if (objshoppingcartitem.isSync == 1 || objshoppingcartitem.availQuantity == 0) {
            if (isAvailable) {
                if (!objshoppingcartitem.isAvailableForSale) {
                    //Out of stock
                    viewHolder.binding.txtQuantity.setText(String.format(mContext!!.getString(R.string.msg_quantity), objshoppingcartitem.quantity.toString()))
                    // Paint flags are copied from txtComparePrice, which bindVariantDetails has
                    // already struck through, and strike-through is added again.
                    viewHolder.binding.txtQuantity.paintFlags = viewHolder.binding.txtComparePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    viewHolder.binding.txtAvailability.visibility = View.VISIBLE
                    viewHolder.binding.txtAvailability.setText(R.string.outOfStock)
                    // setIsOutOfStock changes the shared cart item, so other code reading it sees
                    // the out-of-stock state after the row is bound; nothing here sets it back to
                    // false.
                    objshoppingcartitem.setIsOutOfStock(true)
                    viewHolder.binding.txtAvailability.setTextColor(ContextCompat.getColor(mContext!!, R.color.product_discount_color))
                } else {
                    viewHolder.binding.txtQuantity.setText(String.format(mContext!!.getString(R.string.msg_quantity), objshoppingcartitem.quantity.toString()))
                    viewHolder.binding.txtQuantity.paintFlags = viewHolder.binding.txtComparePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    // For a variant that CartService reports as buy-one-get-one, the "only N
                    // available" note shows once, on the bind after a stepper tap, and the flag is
                    // cleared so the next bind hides it; INVISIBLE keeps its space. Other for-sale
                    // items show the note on every bind.
                    if (CartFnObj!!.isBuy1Get1ItemPresent(objshoppingcartitem.getVariant_id())) {
                        if (CartFnObj!!.isBuy1Get1ItemPresent(objshoppingcartitem.getVariant_id()) && shopping_cart!![position].isStepperClicked) {
                            shopping_cart[position].setStepperClicked(false)
                            viewHolder.binding.txtAvailability.visibility = View.VISIBLE
                            // msg_only_product_available takes availQuantity as its one format
                            // argument.
                            viewHolder.binding.txtAvailability.text = String.format(mContext!!.getString(R.string.msg_only_product_available), objshoppingcartitem.availQuantity)
                            viewHolder.binding.txtAvailability.setTextColor(ContextCompat.getColor(mContext!!, R.color.orange_color))
                        } else {
                            viewHolder.binding.txtAvailability.visibility = View.INVISIBLE
                        }
                    } else {
                        viewHolder.binding.txtAvailability.visibility = View.VISIBLE
                        viewHolder.binding.txtAvailability.text = String.format(mContext!!.getString(R.string.msg_only_product_available), objshoppingcartitem.availQuantity)
                        viewHolder.binding.txtAvailability.setTextColor(ContextCompat.getColor(mContext!!, R.color.orange_color))
                    }
                }
            } else {
                viewHolder.binding.txtQuantity.text = String.format(mContext!!.getString(R.string.msg_quantity), objshoppingcartitem.quantity.toString())
                viewHolder.binding.txtAvailability.visibility = View.GONE
                // Clears only the strike-through bit and keeps every other paint flag.
                viewHolder.binding.txtQuantity.paintFlags = viewHolder.binding.txtQuantity.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
        } else {
            // Not synced with availQuantity other than 0: the stepper is hidden, the quantity is
            // struck through, and a not-available note shows in the discount colour.
            viewHolder.binding.layoutQuantityStepper.visibility = View.GONE
            viewHolder.binding.txtQuantity.text = String.format(mContext!!.getString(R.string.msg_quantity), objshoppingcartitem.quantity.toString())
            viewHolder.binding.txtQuantity.paintFlags = viewHolder.binding.txtComparePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            viewHolder.binding.txtAvailability.visibility = View.VISIBLE
            viewHolder.binding.txtAvailability.setText(R.string.product_not_available_onstore)
            viewHolder.binding.txtAvailability.setTextColor(ContextCompat.getColor(mContext!!, R.color.product_discount_color))
        }

        /**Update Quantity*/
        bindQuantityControls(viewHolder, objshoppingcartitem, position)
    }

    /**
     * Quantity binder for the other layout. Only isSync == 1 counts as synced here, and the edit
     * icon and text are enabled only when the item is synced and availQuantity is -1; every other
     * case disables them.
     */
    private fun bindQuantity29(objshoppingcartitem: ShoppingCartItem, viewHolder: ListItem29RecyclerHolder, position: Int) {
        var isAvailable = objshoppingcartitem.availQuantity != -1
        if (isAvailable) {
            if (objshoppingcartitem.availQuantity >= 0) {
                isAvailable = true
            }
        }
        // Unlike bindQuantity, an availQuantity of 0 alone does not take the synced path here.
        if (objshoppingcartitem.isSync == 1) {
            if (isAvailable) {
                if (!objshoppingcartitem.isAvailableForSale) {
                    //Out of stock
                    viewHolder.binding.txtQuantity.text = String.format(mContext!!.getString(R.string.msg_quantity), objshoppingcartitem.quantity.toString())
                    viewHolder.binding.txtQuantity.paintFlags = viewHolder.binding.txtComparePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    viewHolder.binding.txtAvailability.visibility = View.VISIBLE
                    viewHolder.binding.txtAvailability.setText(R.string.outOfStock)
                    viewHolder.binding.imgEdit.isEnabled = false
                    viewHolder.binding.imgEdit.isClickable = false
                    viewHolder.binding.txtEdit.isEnabled = false
                    viewHolder.binding.txtEdit.isClickable = false
                    objshoppingcartitem.setIsOutOfStock(true)
                    viewHolder.binding.txtAvailability.setTextColor(ContextCompat.getColor(mContext!!, R.color.product_discount_color))
                } else {
                    viewHolder.binding.txtQuantity.text = String.format(mContext!!.getString(R.string.msg_quantity), objshoppingcartitem.quantity.toString())
                    viewHolder.binding.txtQuantity.paintFlags = viewHolder.binding.txtComparePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    viewHolder.binding.txtAvailability.visibility = View.VISIBLE
                    viewHolder.binding.txtAvailability.setText(R.string.product_not_available_onstore)
                    viewHolder.binding.imgEdit.isEnabled = false
                    viewHolder.binding.imgEdit.isClickable = false
                    viewHolder.binding.txtEdit.isEnabled = false
                    viewHolder.binding.txtEdit.isClickable = false
                    viewHolder.binding.txtAvailability.setTextColor(ContextCompat.getColor(mContext!!, R.color.product_discount_color))
                }
            } else {
                viewHolder.binding.txtQuantity.text = String.format(mContext!!.getString(R.string.msg_quantity), objshoppingcartitem.quantity.toString())
                viewHolder.binding.txtAvailability.visibility = View.GONE
                viewHolder.binding.imgEdit.isEnabled = true
                viewHolder.binding.imgEdit.isClickable = true
                viewHolder.binding.txtEdit.isEnabled = true
                viewHolder.binding.txtEdit.isClickable = true
                viewHolder.binding.txtQuantity.paintFlags = viewHolder.binding.txtQuantity.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
        } else {
            viewHolder.binding.txtQuantity.text = String.format(mContext!!.getString(R.string.msg_quantity), objshoppingcartitem.quantity.toString())
            viewHolder.binding.txtQuantity.paintFlags = viewHolder.binding.txtComparePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            viewHolder.binding.txtAvailability.visibility = View.VISIBLE
            viewHolder.binding.txtAvailability.setText(R.string.product_not_available_onstore)
            viewHolder.binding.imgEdit.isEnabled = false
            viewHolder.binding.imgEdit.isClickable = false
            viewHolder.binding.txtEdit.isEnabled = false
            viewHolder.binding.txtEdit.isClickable = false
            viewHolder.binding.txtAvailability.setTextColor(ContextCompat.getColor(mContext!!, R.color.product_discount_color))
        }

        /**Update Quantity*/
        bindItemClickListeners(viewHolder, objshoppingcartitem, position)
    }

    /**
     * Shows and wires the stepper for a synced, for-sale item; otherwise shows Remove and Save for
     * later. Listeners are set again on every bind, replacing those from the previous item in a
     * recycled view. They capture position, so the list must be rebound when items move.
     */
    private fun bindQuantityControls(viewHolder: ListItemRecyclerHolder, objshoppingcartitem: ShoppingCartItem, position: Int) {
        if (objshoppingcartitem.isAvailableForSale && objshoppingcartitem.isSync == 1) {
            viewHolder.binding.layoutQuantityStepper.visibility = View.VISIBLE
            viewHolder.binding.layoutUnavailableActions.visibility = View.GONE
            // The field shows the quantity through formatNumber. The Done handler and the plus and
            // minus buttons read it back as a plain integer, so a formatted value that is not one
            // is rejected: Done shows the empty-quantity message, and plus and minus print the
            // error in their catch.
            viewHolder.binding.edtQuantity.setText(privaza.android.baselib.prefs.AnalyticsTracker.formatNumber(objshoppingcartitem.getQuantity().toString()))
            // Puts the cursor after the last character so typing continues at the end.
            viewHolder.binding.edtQuantity.setSelection(viewHolder.binding.edtQuantity.text.length)

            // Handles only the Done action and returns true so the action is consumed; other
            // actions return false and get default handling.
            viewHolder.binding.edtQuantity.setOnEditorActionListener { view, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // An empty field and a value beyond Int range get the same message.
                    if (viewHolder.binding.edtQuantity.text.toString().toIntOrNull() != null) {
                        val counterValue = viewHolder.binding.edtQuantity.text.toString().toInt()
                        updateQuantity(viewHolder, counterValue, position)
                        hideKeyboard()
                    } else {
                        listener.onViewClicked(view)
                        // The message explains that the field needs a whole number; no update is
                        // sent and the field keeps what was typed.
                        listener.showMessage(mContext!!.getString(R.string.cart_edit_quantity_empty))
                    }
                    true
                } else {
                    false
                }
            }

            // Plus and minus step from the text in the field, not the stored quantity, so a typed
            // but unsubmitted value becomes the base. A field of 3 with minus sends 2; a field of
            // 1 with minus gives 0, and updateQuantity removes the item.
            viewHolder.binding.imgPlus.setOnClickListener { v ->
                listener.onViewClicked(v)
                hideKeyboard()
                // A blank field makes the tap do nothing beyond hiding the keyboard.
                if (viewHolder.binding.edtQuantity.getText().toString().trim().isNotEmpty()) {
                    try {
                        val tempQty = viewHolder.binding.edtQuantity.text.toString().toInt() + 1
                        updateQuantity(viewHolder, tempQty, position)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            }
            viewHolder.binding.imgMinus.setOnClickListener { v ->
                listener.onViewClicked(v)
                hideKeyboard()
                if (viewHolder.binding.edtQuantity.getText().toString().trim().isNotEmpty()) {
                    try {
                        val tempQty = viewHolder.binding.edtQuantity.text.toString().toInt() - 1
                        updateQuantity(viewHolder, tempQty, position)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            }

        } else {
            // Items not for sale or not synced get Remove and Save for later instead of a stepper;
            // bindUnavailableState may wire the same buttons again later in the bind.
            viewHolder.binding.layoutQuantityStepper.visibility = View.GONE
            viewHolder.binding.layoutUnavailableActions.visibility = View.VISIBLE
            viewHolder.binding.btnRemove.setOnClickListener { v ->
                listener.onViewClicked(v)
                removeItem(objshoppingcartitem)
            }
            viewHolder.binding.btnSaveForLater.setOnClickListener { v ->
                listener.onViewClicked(v)
                saveForLater(objshoppingcartitem)
            }
        }
    }

    /**
     * Acts only when the input method reports it is accepting text. A null current focus throws at
     * the !!, the error is printed, and the keyboard stays open.
     */
    private fun hideKeyboard() {
        try {
            val imm = mContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (imm.isAcceptingText) { // verify if the soft keyboard is open
                val view = localInstance!!.currentFocus
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Marks the item stepper-clicked first, which feeds bindQuantity's buy-one-get-one note.
     * Online, it removes the item when the value is below 1, or sends an update when the value
     * differs from the stored quantity. Offline, the request goes to onNetworkUnavailable with
     * action "update", the value and the FROM_USER_ACTION source.
     */
    private fun updateQuantity(viewHolder: ListItemRecyclerHolder, counterValue: Int, position: Int) {
        if (networkStateChecker!!.isConnected()) {
            shopping_cart!![position].setStepperClicked(true)
            // The field text, not counterValue, is checked for emptiness, so an empty field blocks
            // even a computed value.
            if (!TextUtils.isEmpty(viewHolder.binding.edtQuantity.text.toString())) {

                AnalyticsTracker.log("Plus_minus_ImageView-setOnClickListener"
                        + "-quantity-" + counterValue)
                val shopping_item = shopping_cart[position]
                // With a stored quantity of 2, a value of 0 removes the item, 5 sends an update to
                // 5, and 2 sends nothing.
                if (counterValue < 1) {
                    listener.onRemoveItem(shopping_item)
                    // Promo tags are cleared on removal and on a quantity change, each with its
                    // own reason text.
                    CartFragment.removeAllPromoTags("Item removed from cart")
                } else if (counterValue != shopping_cart[position].quantity) {
                    listener.onUpdateQuantity(shopping_item, counterValue, "FROM_USER_ACTION", true)
                    CartFragment.removeAllPromoTags("Updated the quantity of item")
                }
                // cartChanged is set on every online call with a non-empty field, even when the
                // value equals the stored quantity and nothing is sent.
                CartFragment.cartChanged = true
            } else {
                // The two-argument onViewClicked is used here with the whole row view as the
                // source.
                listener.onViewClicked(viewHolder.itemView, true)
                listener.showMessage(mContext!!.getString(R.string.cart_edit_quantity_empty))
            }

        } else {
            val status = mContext!!.getString(R.string.internet_unavailble)
            val shopping_item = shopping_cart!![position]
            listener.onNetworkUnavailable(status, "update", shopping_item, counterValue, "FROM_USER_ACTION", true)
        }

    }

    /**
     * The remove and edit icons and their text labels share the same actions, but only the icon's
     * remove reports onViewClicked first. The listeners capture position, so the list must be
     * rebound after items shift.
     */
    private fun bindItemClickListeners(viewHolder: ListItem29RecyclerHolder, objshoppingcartitem: ShoppingCartItem, position: Int) {
        viewHolder.binding.imgRemove.setOnClickListener { v ->
            listener.onViewClicked(v)
            removeItemAt(position)
        }
        viewHolder.binding.txtRemove.setOnClickListener { v ->
            removeItemAt(position)
        }
        viewHolder.binding.imgEdit.setOnClickListener { v ->
            editItemQuantity(position, objshoppingcartitem)
        }
        viewHolder.binding.txtEdit.setOnClickListener { v ->
            editItemQuantity(position, objshoppingcartitem)
        }

    }

    /**
     * Online, asks the listener to remove the item and clears promo tags. Offline, it only shows
     * the no-internet message, unlike removeItem, which hands the request to onNetworkUnavailable.
     */
    private fun removeItemAt(position: Int) {
        if (networkStateChecker!!.isConnected()) {
            val shopping_item = shopping_cart!![position]
            listener.onRemoveItem(shopping_item)
            CartFragment.removeAllPromoTags("Item removed from cart")
        } else {
            val status = mContext!!.getString(R.string.internet_unavailble)
            listener.showMessage(status)
        }
    }

    /**
     * Goes straight to the dialog with no connectivity check; the confirmed change goes to
     * onUpdateQuantity.
     */
    private fun editItemQuantity(position: Int, objshoppingcartitem: ShoppingCartItem) {
        showEditQuantityDialog(position, objshoppingcartitem)
    }

    /**
     * Used by the Remove button. Offline, it passes action "remove" with quantity 0 to
     * onNetworkUnavailable. Promo tags are not cleared on this path.
     */
    private fun removeItem(shopping_item: ShoppingCartItem) {
        if (networkStateChecker!!.isConnected()) {
            listener.onRemoveItem(shopping_item)
        } else {
            val status = mContext!!.getString(R.string.internet_unavailble)
            listener.onNetworkUnavailable(status, "remove", shopping_item, 0, "FROM_USER_ACTION", true)
        }
    }

    /**
     * Runs after bindQuantity and can override it. A selling plan with subscriptions turned off
     * marks the item unavailable. No selling plan on a product whose subscriptionOnly is "1" shows
     * the subscription-only note. Both cases switch to Remove and Save for later; otherwise the
     * row stays as bindQuantity set it.
     */
    private fun bindAvailability(viewHolder: ListItemRecyclerHolder, isSubscriptionPresent: Boolean, objshoppingcartitem: ShoppingCartItem) {
        //A selling plan is set while subscriptions are not shown
        if (!TextUtils.isEmpty(objshoppingcartitem.selling_plan_id) && !isSubscriptionPresent) {
            viewHolder.binding.layoutQuantityStepper.visibility = View.GONE
            viewHolder.binding.txtAvailability.setText(R.string.product_not_available_onstore)
            bindUnavailableState(viewHolder, objshoppingcartitem)
        } else {
            // The subscription-only test compares subscriptionOnly with the string "1", so any
            // other value, including null, leaves the row unchanged.
            if (TextUtils.isEmpty(objshoppingcartitem.selling_plan_id) && objshoppingcartitem.subscriptionOnly == "1") {
                viewHolder.binding.txtAvailability.setText(R.string.product_not_available_onstore_subscription_only)
                bindUnavailableState(viewHolder, objshoppingcartitem)
            }
        }
    }

    /**
     * Shows the availability text in the discount colour, swaps the stepper for Remove and Save
     * for later, and wires both buttons. The caller sets the text itself before this call.
     */
    private fun bindUnavailableState(viewHolder: ListItemRecyclerHolder, objshoppingcartitem: ShoppingCartItem) {
        viewHolder.binding.txtAvailability.visibility = View.VISIBLE
        viewHolder.binding.txtAvailability.setTextColor(ContextCompat.getColor(mContext!!, R.color.product_discount_color))
        viewHolder.binding.layoutUnavailableActions.visibility = View.VISIBLE
        viewHolder.binding.layoutQuantityStepper.visibility = View.GONE
        viewHolder.binding.btnRemove.setOnClickListener { v ->
            listener.onViewClicked(v)
            removeItem(objshoppingcartitem)
        }
        viewHolder.binding.btnSaveForLater.setOnClickListener { v ->
            listener.onViewClicked(v)
            saveForLater(objshoppingcartitem)
        }
    }

    private fun saveForLater(shopping_item: ShoppingCartItem) {
        listener.onSaveForLater(shopping_item)
    }

    /**
     * Display Subscription tiles
     * @param shopping_item the selected item
     * @param viewHolder the views
     * @return whether subscriptions are set to be shown
     */
    private fun bindSubscription(shopping_item: ShoppingCartItem, viewHolder: CartItemBinding): Boolean {
        // The flag comes from a JSON string stored under the pdp analytics tag plus
        // "subscription", and its boolean "show" decides. A missing key, an empty value, a missing
        // "show" field or unreadable JSON all give false.
        val isSubAvailable = pref!!.getString(mContext!!.getString(R.string.tag_analytics_pdp) + "subscription", "")
        var sellingPlanName: String? = ""
        val enableSub: Boolean
        if (!TextUtils.isEmpty(isSubAvailable)) {
            enableSub = try {
                val jsonSub = JSONObject(isSubAvailable!!)
                if (jsonSub.has("show")) {
                    jsonSub.getBoolean("show")
                } else {
                    false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } else {
            enableSub = false
        }

        // The line is hidden when subscriptions are off and the item has a selling plan; otherwise
        // any subscriptionString is shown, whether the flag is on or off.
        if (!enableSub && !TextUtils.isEmpty(shopping_item.selling_plan_id)) {
            viewHolder.txtSubscription.visibility = View.GONE
            viewHolder.txtSubscription.text = ""
        } else if (!TextUtils.isEmpty(shopping_item.subscriptionString)) {
            viewHolder.txtSubscription.visibility = View.VISIBLE
            viewHolder.txtSubscription.setTextColor(Color.BLACK)
            val purchaseOption = shopping_item.subscriptionString
            // subscriptionString must be JSON with planName, price and discountStr. A missing key
            // throws, and onBindViewHolder's catch then ends the row's binding.
            val json_purchase = JSONObject(purchaseOption)
            val planName = json_purchase.getString("planName")
            val price = json_purchase.getString("price")
            val discountStr = json_purchase.getString("discountStr")
            val selling_plan_name = shopping_item.selling_plan_name
            // Strips "$" and "USD" so the amount can be formatted again: "$5 USD" becomes "5 "
            // before formatPrice, and "10%" stays as it is.
            val cartSubDiscount = discountStr.replace("$", "").replace("USD", "")
            // cartSubscriptionType first holds the stored subscription type, which defaults to
            // native, and is later reused to hold the discount text.
            var cartSubscriptionType = pref!!.getString(mContext!!.getString(R.string.tag_analytics_pdp) + "SubscriptionType", "native")
            var isNativeSubscription = false
            if (cartSubscriptionType.equals("recharge", ignoreCase = true)) {
                isNativeSubscription = false
            } else if (cartSubscriptionType.equals("native", ignoreCase = true)) {
                isNativeSubscription = true
            }

            // A plan name different from the stored selling_plan_name is appended only when the
            // stored subscription type is "native" (isNativeSubscription is true only in that case). For
            // "recharge" or any other type, sellingPlanName stays empty.
            if (!planName.equals(selling_plan_name, ignoreCase = true) && isNativeSubscription) {
                sellingPlanName = selling_plan_name
            }

            // Percent discounts are shown as given; anything else is formatted as a price.
            if (cartSubDiscount.contains("%")) {
                cartSubscriptionType = cartSubDiscount
            } else {
                cartSubscriptionType = appFunctions!!.formatPrice(cartSubDiscount.toString(), "product.price")

            }
            val cartSubDisplayPrice: String
            // A price of exactly "0" falls back to the price of the variant at variantIndex, so
            // that index must be within variantList.
            if (price.equals("0", ignoreCase = true)) {
                val variantPrice = shopping_item.product.variantList[shopping_item.variantIndex].price
                cartSubDisplayPrice = variantPrice.toString()
            } else {
                cartSubDisplayPrice = price
            }
            val finalCartSelectedPrice = appFunctions!!.formatPrice(cartSubDisplayPrice, "product.price")
            val finalCartDescription: String
            // The Off part is dropped when the discount text is exactly "0%" or "$0". For planName
            // Monthly, discount 10%, price 20 and a matching selling_plan_name, the line is
            // "Monthly  (10% Off) : " plus the formatted 20; the double space comes from the empty
            // sellingPlanName.
            if (!cartSubscriptionType.equals("0%", ignoreCase = true) && !cartSubscriptionType.equals("$0", ignoreCase = true))
                finalCartDescription = "$planName $sellingPlanName ($cartSubscriptionType Off) : $finalCartSelectedPrice"
            else
                finalCartDescription = "$planName $sellingPlanName :  $finalCartSelectedPrice"

            if (Build.VERSION.SDK_INT >= 24) {
                viewHolder.txtSubscription.text = Html.fromHtml(finalCartDescription, Html.FROM_HTML_MODE_LEGACY)
            } else {
                viewHolder.txtSubscription.text = Html.fromHtml(finalCartDescription)
            }
        } else {
            viewHolder.txtSubscription.text = ""
            viewHolder.txtSubscription.visibility = View.GONE
        }
        // Returns the preference flag, not whether the subscription line ended up visible.
        return enableSub
    }

    /**
     * Hides the stepper for products that match the conditions in the hide_lineitem_cta
     * preference. The JSON must have hide_quantity_selector true and a non-empty conditions array,
     * and the product is passed to ConditionMatcher as object2 of a fresh ConfigModel. A match
     * hides the stepper, and also disables layoutMain when hide_pdp_action is true. No match shows
     * the stepper, even if bindAvailability hid it. Missing config leaves the row unchanged, and
     * errors are swallowed.
     */
    private fun bindQuantityLimit(productModel: ProductModel?, viewHolder: CartItemBinding) {
        try {
            val config = pref!!.getString("hide_lineitem_cta", "")!!
            if (!TextUtils.isEmpty(config)) {
                val obj = JSONObject(config)
                // A missing or false hide_quantity_selector, a null conditions field or an empty
                // array leaves the stepper exactly as earlier steps set it.
                if (obj.has("hide_quantity_selector") && obj.getBoolean("hide_quantity_selector")) {
                    if (!obj.isNull("conditions")) {
                        val criteria = obj.getJSONArray("conditions")
                        if (criteria.length() > 0 && productModel != null) {
                            val configModel = ConfigModel()
                            configModel.object2 = productModel
                            val isActive = conditionMatcher!!.matchesConditions(criteria, configModel)
                            if (isActive) {
                                viewHolder.layoutQuantityStepper.visibility = View.GONE
                                if (obj.has("hide_pdp_action") && obj.getBoolean("hide_pdp_action")) {
                                    viewHolder.layoutMain.isEnabled = false
                                }
                            } else {
                                viewHolder.layoutQuantityStepper.visibility = View.VISIBLE
                            }
                        }
                    }

                }
            }
        } catch (ex: Exception) {
            ex.message
        }
    }


    /**
     * Picks one image for the item and loads it. It takes the selected variant's first image and
     * looks for a product image with the same imageId; without a variant image id it uses the
     * product's first image. If the id finds nothing, it compares the variant URL's last path
     * segment with each product image whose type is null. Versions in the query, as in
     * shirt.jpg?v=2 and shirt.jpg?v=5, still match.
     */
    private fun bindItemImage(objvar: ProductModel?, viewHolder: CartItemBinding, selected_vaiant_id: String?) {
        if (objvar?.imageInfoList != null && objvar.imageInfoList.size > 0) {
            var img_variant_id = ""
            var variantImage: ImageInfo? = null
            if (objvar.variantList != null && objvar.variantList.size > 0) {
                val varlocalList = objvar.variantList
                // The loop has no break, so when several variants match the id, the last one's
                // image is used.
                for (i in varlocalList.indices) {
                    if (!TextUtils.isEmpty(varlocalList[i].variants_Id)
                            && !TextUtils.isEmpty(selected_vaiant_id)
                            && selected_vaiant_id.equals(varlocalList[i].variants_Id, ignoreCase = true)) {
                        if (varlocalList[i].imageInfoArrayList != null && varlocalList[i].imageInfoArrayList.size > 0) {
                            val imageInfoList = varlocalList[i].imageInfoArrayList
                            if (imageInfoList.size > 0) {
                                if (imageInfoList[0].imageId != null) {
                                    img_variant_id = imageInfoList[0].imageId
                                }
                                variantImage = imageInfoList[0]
                            }
                        }
                    }
                }
            }

            var objImageInfo: ImageInfo? = null
            if (!TextUtils.isEmpty(img_variant_id)) {
                for (i in objvar.imageInfoList.indices) {
                    val workImageObj = objvar.imageInfoList[i]
                    val tempStr: String
                    tempStr = workImageObj.imageId
                    if (!TextUtils.isEmpty(tempStr))
                        if (tempStr.equals(img_variant_id, ignoreCase = true)) {
                            objImageInfo = objvar.imageInfoList[i]
                            break
                        }
                }
            } else {
                // With no variant image id, the product's first image is used, whatever the
                // selected variant is.
                objImageInfo = objvar.imageInfoList[0]
            }
            if (objImageInfo == null && variantImage != null) {
                try {
                    val image = variantImage.src
                    val productImages = objvar.imageInfoList
                    var variantImageNameWithVersion = Uri.parse(image).lastPathSegment
                    if (variantImageNameWithVersion == null)
                        variantImageNameWithVersion = ""

                    if (!TextUtils.isEmpty(variantImageNameWithVersion)) {
                        for (i in productImages.indices) {
                            if (productImages[i].type != null) {
                                // Images with a non-null type are skipped in the file-name match.
                                continue
                            }
                            var productImageNameWithVersion = Uri.parse(productImages[i].src).lastPathSegment
                            if (productImageNameWithVersion == null)
                                productImageNameWithVersion = ""

                            if (variantImageNameWithVersion.equals(productImageNameWithVersion, ignoreCase = true)) {
                                objImageInfo = productImages[i]
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            if (objImageInfo != null && !TextUtils.isEmpty(objImageInfo!!.src)) {
                try {
                    var src = objImageInfo!!.src
                    val imgWidth = mContext!!.resources.getDimension(R.dimen.product_listitem_width).toInt()
                    val imageHeight = mContext!!.resources.getDimension(R.dimen.product_listitem_height).toInt()
                    // The first attempt resizes to the list item dimensions with centre crop. On
                    // failure, a second request loads the same URL with only the transformation,
                    // and if that also fails the placeholder is shown. Each callback hides the
                    // progress bar it was given.
                    val requestCreator = picasso!!.load(src).resize(imgWidth, mContext!!.resources.getDimension(R.dimen.product_listitem_height).toInt()).transform(ImageTransformation(mContext!!, imgWidth, imageHeight)).centerCrop()
                    requestCreator.into(viewHolder.imgViewProductImage, object : PicassoImageLoadedCallback(viewHolder.imgViewProductImagePb) {
                        override fun onSuccess() {
                            if (progressBar != null) progressBar.visibility = View.GONE
                        }

                        override fun onError() {
                            if (progressBar != null) progressBar.visibility = View.GONE
                            val requestCreatorAlt = picasso!!.load(src).transform(ImageTransformation(mContext!!, imgWidth, imageHeight))
                            requestCreatorAlt.into(viewHolder.imgViewProductImage, object : PicassoImageLoadedCallback(viewHolder.imgViewProductImagePb) {
                                override fun onSuccess() {
                                    if (progressBar != null) progressBar.visibility = View.GONE
                                }

                                override fun onError() {
                                    if (progressBar != null) progressBar.visibility = View.GONE
                                    viewHolder.imgViewProductImage.setBackgroundColor(ContextCompat.getColor(mContext!!, R.color.image_background_gray))
                                    viewHolder.imgViewProductImage.setImageResource(R.drawable.icon_product_no_image)
                                }
                            })
                        }
                    })
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            } else {
                // Reached when no image was chosen or its src is empty; the placeholder replaces
                // whatever a recycled row showed.
                viewHolder.imgViewProductImage.setBackgroundColor(ContextCompat.getColor(mContext!!, R.color.image_background_gray))
                viewHolder.imgViewProductImagePb.visibility = View.GONE
                viewHolder.imgViewProductImage.setImageResource(R.drawable.icon_product_no_image)
            }
        } else {
            viewHolder.imgViewProductImage.setBackgroundColor(ContextCompat.getColor(mContext!!, R.color.image_background_gray))
            viewHolder.imgViewProductImage.setImageResource(R.drawable.icon_product_no_image)
            viewHolder.imgViewProductImagePb.visibility = View.GONE
        }

    }

    /**
     * Chooses and loads the image the same way as bindItemImage, for the CartItem29Binding row.
     */
    private fun bindItemImage29(objvar: ProductModel?, viewHolder: CartItem29Binding, selected_vaiant_id: String?) {
        if (objvar?.imageInfoList != null && objvar.imageInfoList.size > 0) {
            var img_variant_id = ""
            var variantImage: ImageInfo? = null
            if (objvar.variantList != null && objvar.variantList.size > 0) {
                val varlocalList = objvar.variantList
                for (i in varlocalList.indices) {
                    if (!TextUtils.isEmpty(varlocalList[i].variants_Id)
                            && !TextUtils.isEmpty(selected_vaiant_id)
                            && selected_vaiant_id.equals(varlocalList[i].variants_Id, ignoreCase = true)) {
                        if (varlocalList[i].imageInfoArrayList != null && varlocalList[i].imageInfoArrayList.size > 0) {
                            val imageInfoList = varlocalList[i].imageInfoArrayList
                            if (imageInfoList.size > 0) {
                                img_variant_id = imageInfoList[0].imageId
                                variantImage = imageInfoList[0]
                            }
                        }
                    }
                }
            }

            var objImageInfo: ImageInfo? = null
            if (!TextUtils.isEmpty(img_variant_id)) {
                for (i in objvar.imageInfoList.indices) {
                    val workImageObj = objvar.imageInfoList[i]
                    val tempStr: String
                    tempStr = workImageObj.imageId
                    if (!TextUtils.isEmpty(tempStr))
                        if (tempStr.equals(img_variant_id, ignoreCase = true)) {
                            objImageInfo = objvar.imageInfoList[i]
                            break
                        }
                }
            } else {
                objImageInfo = objvar.imageInfoList[0]
            }
            if (objImageInfo == null && variantImage != null) {
                try {
                    val image = variantImage.src
                    val productImages = objvar.imageInfoList
                    var variantImageNameWithVersion = Uri.parse(image).lastPathSegment
                    if (variantImageNameWithVersion == null)
                        variantImageNameWithVersion = ""
                    if (!TextUtils.isEmpty(variantImageNameWithVersion)) {
                        for (i in productImages.indices) {
                            if (productImages[i].type != null) {
                                continue
                            }
                            var productImageNameWithVersion = Uri.parse(productImages[i].src).lastPathSegment
                            if (productImageNameWithVersion == null)
                                productImageNameWithVersion = ""
                            if (variantImageNameWithVersion.equals(productImageNameWithVersion, ignoreCase = true)) {
                                objImageInfo = productImages[i]
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            if (objImageInfo != null && !TextUtils.isEmpty(objImageInfo!!.src)) {
                try {
                    val src = objImageInfo!!.src
                    val imgWidth = mContext!!.resources.getDimension(R.dimen.product_listitem_width).toInt()
                    val imageHeight = mContext!!.resources.getDimension(R.dimen.product_listitem_height).toInt()
                    val requestCreator = picasso!!.load(src).resize(imgWidth, mContext!!.resources.getDimension(R.dimen.product_listitem_height).toInt()).transform(ImageTransformation(mContext!!, imgWidth, imageHeight)).centerCrop()
                    requestCreator.into(viewHolder.imgViewProductImage, object : PicassoImageLoadedCallback(viewHolder.imgViewProductImagePb) {
                        override fun onSuccess() {
                            if (progressBar != null) progressBar.visibility = View.GONE
                        }

                        override fun onError() {
                            if (progressBar != null) progressBar.visibility = View.GONE
                            val requestCreatorAlt = picasso!!.load(src).transform(ImageTransformation(mContext!!, imgWidth, imageHeight))
                            requestCreatorAlt.into(viewHolder.imgViewProductImage, object : PicassoImageLoadedCallback(viewHolder.imgViewProductImagePb) {
                                override fun onSuccess() {
                                    if (progressBar != null) progressBar.visibility = View.GONE
                                }

                                override fun onError() {
                                    if (progressBar != null) progressBar.visibility = View.GONE
                                    viewHolder.imgViewProductImage.setBackgroundColor(ContextCompat.getColor(mContext!!, R.color.image_background_gray))
                                    viewHolder.imgViewProductImage.setImageResource(R.drawable.icon_product_no_image)
                                }
                            })
                        }
                    })
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            } else {
                viewHolder.imgViewProductImage.setBackgroundColor(ContextCompat.getColor(mContext!!, R.color.image_background_gray))
                viewHolder.imgViewProductImagePb.visibility = View.GONE
                viewHolder.imgViewProductImage.setImageResource(R.drawable.icon_product_no_image)
            }
        } else {
            viewHolder.imgViewProductImage.setBackgroundColor(ContextCompat.getColor(mContext!!, R.color.image_background_gray))
            viewHolder.imgViewProductImage.setImageResource(R.drawable.icon_product_no_image)
            viewHolder.imgViewProductImagePb.visibility = View.GONE
        }

    }

    /**
     * Builds the order summary rows from CartService.handleOrderDetailRequest and sums them: isAdd
     * rows add and the others subtract. Subtotal 100 (add), discount 10 (subtract) and shipping 0
     * (add) give 90, with shipping shown as free. The total is displayed, passed to
     * onOrderTotalCalculated and returned. An empty list skips all of that, returns 0 and leaves
     * the old rows in place.
     */
    private fun bindOrderDetails(viewFooterBinding: CartFooterBinding, shopping_cart: ArrayList<ShoppingCartItem>?): Float {
        var totalAmount = 0f
        val orderItems: ArrayList<OrderDetailsItemModel>?
        orderItems = CartFnObj!!.handleOrderDetailRequest(shopping_cart)
        AnalyticsTracker.log("CarPg-displayOrderDetails")
        if (orderItems!!.size > 0) {
            // Old rows are removed first because the footer binding is the same view on every
            // bind.
            viewFooterBinding.layoutOrderDetails.removeAllViews()
            for (j in orderItems.indices) {
                val objOrder = orderItems[j]
                val orderDetailRowBinding = OrderDetailRowBinding.inflate(LayoutInflater.from(mContext))
                val title = objOrder.getName()
                val value = objOrder.getAmount()
                orderDetailRowBinding.txtTitle.text = title
                // The free label is chosen by matching the title against the shipping_charges
                // string, so it depends on CartService naming its rows with the same resource
                // strings.
                if (title.equals(mContext!!.getString(R.string.shipping_charges), ignoreCase = true) && value == 0f) {
                    orderDetailRowBinding.txtValue.text = mContext!!.getString(R.string.label_free)
                    orderDetailRowBinding.txtValue.setTextColor(ContextCompat.getColor(mContext!!, R.color.green))
                } else {
                    if (layoutId == mContext!!.getString(R.string.layout_id_cart_2)) {
                        // With money formatting on, amounts go through formatPrice with the
                        // cart.subtotal key; otherwise they go through formatCurrency.
                        if (AppConfig.moneyFormat.enabled) {
                            if (title == mContext!!.getString(R.string.discount)) {
                                val convertedAmount = appFunctions!!.formatPrice(objOrder.amount.toString(), "cart.subtotal")
                                orderDetailRowBinding.txtValue.text = convertedAmount
                            } else {
                                val convertedAmount = appFunctions!!.formatPrice(objOrder.amount.toString(), "cart.subtotal")
                                orderDetailRowBinding.txtValue.text = convertedAmount
                            }
                        } else {
                            val totalAmountValue = appFunctions!!.formatCurrency(objOrder.getAmount().toString())
                            orderDetailRowBinding.txtValue.text = totalAmountValue
                        }

                    } else {
                        if (AppConfig.moneyFormat.enabled) {
                            val convertedAmount = appFunctions!!.formatPrice(objOrder.amount.toString(), "cart.subtotal")
                            orderDetailRowBinding.txtValue.text = convertedAmount
                        } else {
                            val totalAmountValue = appFunctions!!.formatCurrency(objOrder.getAmount().toString())
                            orderDetailRowBinding.txtValue.text = totalAmountValue
                        }

                    }
                }
                if (objOrder.isAdd)
                    totalAmount += objOrder.amount
                else
                    totalAmount -= objOrder.amount
                var displayFlag = 1
                // A discount row of 0 is built and counted, adding nothing, but is not added to
                // the layout.
                if (objOrder.getName() == mContext!!.getString(R.string.discount) && objOrder.amount == 0f) {
                    displayFlag = 0
                }
                if (displayFlag == 1)
                    viewFooterBinding.layoutOrderDetails.addView(orderDetailRowBinding.root)
            }
            if (AppConfig.moneyFormat.enabled) {
                val orderTotal = appFunctions!!.formatPrice(totalAmount.toString(), "cart.total")
                viewFooterBinding.txtOrderTotal.text = orderTotal
            } else {
                val orderTotal = appFunctions!!.formatCurrency(totalAmount.toString())
                viewFooterBinding.txtOrderTotal.text = orderTotal
            }
            // The tax note is shown only when the hide_tax_manually_on_cart preference is true.
            if (pref!!.getBoolean("hide_tax_manually_on_cart", false)) {
                viewFooterBinding.txtTaxNote.visibility = View.VISIBLE
            } else {
                viewFooterBinding.txtTaxNote.visibility = View.GONE
            }
            listener.onOrderTotalCalculated(totalAmount, viewFooterBinding)
        }
        return totalAmount
    }

    /**
     * Hides the additional info and coupon details, then shows the coupon section only when
     * showFooterCoupon is set.
     */
    private fun bindFooter(viewFooterBinding: CartFooterBinding) {
        viewFooterBinding.layoutAdditionalInfo.visibility = View.GONE
        viewFooterBinding.layoutCouponDetails.visibility = View.GONE
        if (showFooterCoupon) {
            viewFooterBinding.layoutCouponSection.visibility = View.VISIBLE
            viewFooterBinding.layoutCoupon.visibility = View.VISIBLE
            this.bindCouponSection(viewFooterBinding)
        } else {
            viewFooterBinding.layoutCoupon.visibility = View.GONE
            viewFooterBinding.layoutCouponDetails.visibility = View.GONE
        }
    }

    /**
     * Public so the owner can refresh the coupon area without rebinding the footer. A code from an
     * applicable Checkout discount is first copied into AppConfig. With a stored code, the input
     * stays and a no-longer-available message is sent only when the input is still showing, there
     * is no local discount, and the checkout discount exists but is not applicable. Every other
     * case shows the applied coupon. With no stored code, the input is shown.
     */
    fun bindCouponSection(viewFooterBinding: CartFooterBinding) {
        if (AppConfig.applied_coupon_code.isEmpty() && Checkout.getDiscount() != null) {
            if (Checkout.getDiscount().applicable) {
                AppConfig.applied_coupon_code = Checkout.getDiscount().code
            }
        }
        if (!TextUtils.isEmpty(AppConfig.applied_coupon_code)) {
            if (viewFooterBinding.layoutCouponInput.visibility == View.VISIBLE && sdkUtility!!.localDiscount == null && Checkout.getDiscount() != null && !Checkout.getDiscount().applicable) {
                viewFooterBinding.layoutCouponInput.visibility = View.VISIBLE
                viewFooterBinding.layoutAppliedCoupon.visibility = View.GONE
                viewFooterBinding.imgRemoveCoupon.visibility = View.GONE
                listener.showMessage(mContext!!.getString(R.string.discount_no_longer_available))
                // Reports false to the listener, and AppConfig.applied_coupon_code is left as it
                // was.
                listener.onCouponStatusChanged(false)

            } else {
                viewFooterBinding.layoutCouponInput.visibility = View.GONE
                viewFooterBinding.layoutAppliedCoupon.visibility = View.VISIBLE
                viewFooterBinding.imgRemoveCoupon.visibility = View.VISIBLE
                var couponStr = AppConfig.applied_coupon_code
                val mobileDiscountStr = pref!!.getString(mContext!!.getString(R.string.tag_mobile_discount), "")
                if (!TextUtils.isEmpty(mobileDiscountStr)) {
                    // The stored mobile discount text is removed wherever it appears in the shown
                    // code, so a code APPSAVE with stored text APP shows SAVE.
                    if (couponStr.contains(mobileDiscountStr!!)) {
                        couponStr = couponStr.replace(mobileDiscountStr, "")
                    }
                }
                val formattedCouponCode = if (Build.VERSION.SDK_INT >= 24) {
                    Html.fromHtml("<font color=\"#0099cc\">$couponStr</font> " + mContext!!.getString(R.string.msg_discount_applied) + "</font>", Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml("<font color=\"#0099cc\">$couponStr</font> " + mContext!!.getString(R.string.msg_discount_applied) + "</font>")
                }
                viewFooterBinding.txtAppliedCoupon.text = formattedCouponCode

                // A stored code whose checkout holds no discount shows without amount or note.
                if (!TextUtils.isEmpty(Checkout.getDiscount()?.amount)) {
                    val couponAppliedStr = appFunctions!!.formatCurrency(Checkout.getDiscount().amount)
                    // A message resource that contains % is used as a format string with the
                    // amount as its argument; otherwise the amount is appended after a space.
                    if (mContext!!.getString(R.string.msg_coupon_code_applied_message).contains("%")) {
                        viewFooterBinding.txtCouponMessage.text = mContext!!.getString(R.string.msg_coupon_code_applied_message, couponAppliedStr)
                    } else {
                        viewFooterBinding.txtCouponMessage.text = mContext!!.getString(R.string.msg_coupon_code_applied_message) + " " + couponAppliedStr
                    }
                    viewFooterBinding.txtCouponMessage.visibility = View.VISIBLE
                }
                // When the discount asks for a note, the note is shown and the amount message is
                // hidden.
                if (Checkout.getDiscount()?.showNote == true) {
                    viewFooterBinding.txtCouponNote.visibility = View.VISIBLE
                    viewFooterBinding.txtCouponMessage.visibility = View.GONE
                } else {
                    viewFooterBinding.txtCouponNote.visibility = View.GONE
                }
            }
        } else {
            viewFooterBinding.layoutCouponInput.visibility = View.VISIBLE
            viewFooterBinding.layoutAppliedCoupon.visibility = View.GONE
            viewFooterBinding.imgRemoveCoupon.visibility = View.GONE
        }

    }

    /**
     * Opens ProductDetailsActivity with a ProductModel holding only the product id and title under
     * TAG, and the cart item's variant id under ID, using a slide transition.
     */
    private fun openProductDetails(objshoppingcartitem: ShoppingCartItem, objvar: ProductModel) {
        AnalyticsTracker.log("cartViewHolder-mainRelativeLayout-setOnClickListener-id-" + objvar.product_id)
        val intent = Intent(mContext, ProductDetailsActivity::class.java)
        val productModel = ProductModel()
        productModel.product_id = objvar.product_id
        productModel.title = objvar.title
        intent.putExtra("TAG", productModel)
        intent.putExtra("ID", objshoppingcartitem.variant_id)
        localInstance!!.startActivity(intent)
        localInstance!!.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
    }

    /**
     * Checks the required integration fields and marks the empty ones.
     * @return true when every required field has a value
     */
    fun validateIntegrations(): Boolean {
        // Every child of sectionIntegrations must carry an IntegrationsModel as its tag, or the
        // cast throws.
        val childCount = integrationViewBinding.sectionIntegrations.childCount
        var isValid = true
        for (i in 0 until childCount) {
            val childView = integrationViewBinding.sectionIntegrations.getChildAt(i)
            val model = childView.tag as IntegrationsModel
            // Only required models with an empty value are checked, and only the local_delivery,
            // checkbox and note types count as invalid; a null or other type leaves isValid
            // unchanged. All invalid children are marked, not just the first.
            if (model.isRequired && TextUtils.isEmpty(model.value)) {
                val type = model.type
                if (type != null) {
                    when (type) {
                        "local_delivery" -> showLocalDeliveryError(model, childView)
                        "checkbox" -> {
                            if (!TextUtils.isEmpty(model.error_message)) {
                                // A checkbox with no error_message still makes the result false,
                                // but the user sees no message.
                                listener.showMessage(model.error_message)
                            }
                        }
                        "note" -> {
                            val noteLayout = childView.findViewById<TextInputLayout>(R.id.ui_Material_midText_TextInputLayout)
                            noteLayout.isErrorEnabled = true
                            // A blank but non-empty error string turns on the error state without
                            // showing any text.
                            noteLayout.error = "  "
                        }
                        else -> continue
                    }
                    isValid = false
                }
            }
        }
        return isValid
    }

    /**
     * detailsObject must be a CartLocalDeliveryModel. Date and time are checked separately, so a
     * missing date and a missing time each get their own red field.
     */
    private fun showLocalDeliveryError(model: IntegrationsModel, view: View) {
        val localDeliveryModel = model.detailsObject as CartLocalDeliveryModel
        if (TextUtils.isEmpty(localDeliveryModel.selected_display_date)) {
            val dateText = view.findViewById<EditText>(R.id.ui_datepicker_btn)
            val dateLayout = view.findViewById<TextInputLayout>(R.id.ui_datepicker_textinput)
            dateLayout.isErrorEnabled = true
            dateLayout.error = "  "
            dateText.setTextColor(Color.RED)
        }
        if (TextUtils.isEmpty(localDeliveryModel.selected_time)) {
            val timeText = view.findViewById<EditText>(R.id.ui_timepicker_btn)
            val timeLayout = view.findViewById<TextInputLayout>(R.id.ui_timePicker_textinput)
            timeLayout.isErrorEnabled = true
            timeLayout.error = "  "
            timeText.setTextColor(Color.RED)
        }
    }

    /**
     * Builds the dialog, fills it, shows it, and only then sizes its window to 95% of the screen
     * width and half its height; a 1080 by 2400 screen gives 1026 by 1200.
     */
    private fun showEditQuantityDialog(position: Int, objshoppingcartitem: ShoppingCartItem) {
        val objbuilder = AlertDialog.Builder(localInstance)
        val dialogViewBinding = QuantityDialogBinding.inflate(localInstance!!.layoutInflater)

        objbuilder.setView(dialogViewBinding.root)
        val quantityDialog = objbuilder.create()
        fillEditDialog(position, objshoppingcartitem, dialogViewBinding, quantityDialog)
        quantityDialog.show()

        val width = (mContext!!.resources.displayMetrics.widthPixels * 0.95).toInt()
        val height = (mContext!!.resources.displayMetrics.heightPixels * 0.5).toInt()
        quantityDialog.window?.setLayout(width, height)
    }

    /**
     * Shows the title, the selected variant's option names and the current quantity, then wires
     * Confirm and Cancel. Errors while filling are printed, and the dialog shows with whatever was
     * set before the error.
     */
    private fun fillEditDialog(position: Int, objshoppingcartitem: ShoppingCartItem, dialogViewBinding: QuantityDialogBinding, objQuantityFilterAlertDilaog: AlertDialog) {
        try {
            var selectedvariant: Variant? = null
            val variants: ArrayList<Variant>

            //get product info
            val objvar = objshoppingcartitem.product

            //Product Title
            if (!TextUtils.isEmpty(objvar.title)) {
                if (Build.VERSION.SDK_INT >= 24) {
                    dialogViewBinding.txtProductTitle.text = Html.fromHtml(objvar.title, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    dialogViewBinding.txtProductTitle.text = Html.fromHtml(objvar.title)
                }
            } else {
                dialogViewBinding.txtProductTitle.text = ""
            }

            // Starts with the first variant, then takes the last one whose id matches the item's
            // variant id, ignoring case.
            if (objvar.variantList != null && objvar.variantList.size > 0) {
                variants = objvar.variantList
                selectedvariant = variants[0]
                //Select the Applied variant
                for (i in variants.indices) {
                    if (!TextUtils.isEmpty(variants[i].variants_Id) && !TextUtils.isEmpty(objshoppingcartitem.variant_id)) {
                        val variantID = variants[i].variants_Id
                        if (objshoppingcartitem.variant_id.equals(variantID, ignoreCase = true)) {
                            selectedvariant = variants[i]
                        }
                    }
                }
            }
            //Product Options Title
            if (objvar.optionList != null && selectedvariant != null) {
                // Option names pass through Html.fromHtml and are appended as plain text joined
                // with " / ". The option line shows only when the product has an option list and a
                // variant was chosen.
                var variantstr = ""
                val options: ArrayList<ProductOptions> = selectedvariant.optionList
                //Product Options
                for (i in options.indices) {
                    if (options[i].name != null && !TextUtils.isEmpty(options[i].name)) {
                        val optionName = options[i].name!!
                        if (!optionName.contains(mContext!!.resources.getString(R.string.default_title_value))) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                variantstr += Html.fromHtml(optionName, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                variantstr += Html.fromHtml(optionName)
                            }
                            if (i < options.size - 1) {
                                variantstr = variantstr + " / "
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(variantstr)) {
                    dialogViewBinding.txtVariantOptions.visibility = View.VISIBLE
                    dialogViewBinding.txtVariantOptions.text = variantstr
                } else {
                    dialogViewBinding.txtVariantOptions.visibility = View.GONE
                }
            } else {
                // Without options or a variant, the whole options block is hidden, not just the
                // text.
                dialogViewBinding.layoutVariantOptions.visibility = View.GONE
            }
            // Set the existing quantity of the product
            dialogViewBinding.edtQuantity.setText(objshoppingcartitem.getQuantity().toString())
            dialogViewBinding.edtQuantity.setSelection(dialogViewBinding.edtQuantity.text.length)

            //btn_add_edited_item
            dialogViewBinding.btnAddEditedItem.setOnClickListener { v ->
                listener.onViewClicked(v)
                // An empty field and a value beyond Int range get the same message.
                if (dialogViewBinding.edtQuantity.text.toString().toIntOrNull() != null) {
                    val edtQuantity = dialogViewBinding.edtQuantity.text.toString().toInt()
                    AnalyticsTracker.log("btn_add_edited_item-setOnClickListener"
                            + "-quantity-" + edtQuantity)
                    // Below 1 keeps the dialog open with a message instead of removing the item,
                    // unlike the stepper, and an unchanged value just closes it. The update uses
                    // shopping_cart at the captured position, not the item passed in.
                    if (edtQuantity < 1) {
                        listener.onViewClicked(v, true)
                        listener.showMessage(mContext!!.resources.getString(R.string.cart_edit_quantity))
                    } else if (edtQuantity != objshoppingcartitem.quantity) {
                        val updating_item = shopping_cart!![position]

                        listener.onUpdateQuantity(updating_item, edtQuantity, "FROM_USER_ACTION", true)
                        CartFragment.removeAllPromoTags("Updated the quantity of item")

                        objQuantityFilterAlertDilaog.dismiss()
                    } else {
                        objQuantityFilterAlertDilaog.dismiss()
                    }
                } else {
                    listener.onViewClicked(v, true)
                    listener.showMessage(mContext!!.resources.getString(R.string.cart_edit_quantity_empty))
                }
            }

            //Cancel
            dialogViewBinding.btnCancel.setOnClickListener { v ->
                objQuantityFilterAlertDilaog.dismiss()
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Sets the image size from onCreateViewHolder's values, keeping the XML sizes when width is
     * -1, then prepares the image view once per holder through ImageLoader.
     */
    inner class ListItemRecyclerHolder(itemBinding: CartItemBinding,
                                       width: Int, height: Int, mContext: Context) : RecyclerView.ViewHolder(itemBinding.root) {
        val binding: CartItemBinding = itemBinding

        init {
            if (width != -1) {
                itemBinding.imgViewProductImage.layoutParams.width = width
                itemBinding.imgViewProductImage.layoutParams.height = height
            }
            ImageLoader.prepareImageView(mContext, itemBinding.imgViewProductImage, itemBinding.imgViewProductImagePb)
        }
    }

    /**
     * Also tints the remove and edit icons once, when the holder is created, rather than on each
     * bind.
     */
    inner class ListItem29RecyclerHolder(itemBinding: CartItem29Binding,
                                         width: Int, height: Int, mContext: Context) : RecyclerView.ViewHolder(itemBinding.root) {
        val binding: CartItem29Binding = itemBinding

        init {
            itemBinding.imgRemove.setColorFilter(ContextCompat.getColor(mContext, R.color.img_remove_color))
            itemBinding.imgEdit.setColorFilter(ContextCompat.getColor(mContext, R.color.img_remove_color))
            if (width != -1) {
                itemBinding.imgViewProductImage.layoutParams.width = width
                itemBinding.imgViewProductImage.layoutParams.height = height
            }
            ImageLoader.prepareImageView(mContext, itemBinding.imgViewProductImage, itemBinding.imgViewProductImagePb)
        }
    }

    /**
     * Holds the caller's shared footer binding, so each footer holder points at the same views.
     */
    inner class FooterRecyclerHolder(footerBinding: CartFooterBinding) : RecyclerView.ViewHolder(footerBinding.root) {
        val binding: CartFooterBinding = footerBinding
    }

    inner class FooterMessageRecyclerHolder(footerMessageBinding: FooterMessageBinding) : RecyclerView.ViewHolder(footerMessageBinding.root) {
        val binding: FooterMessageBinding = footerMessageBinding
    }

    /**
     * Holds the caller's shared integration binding, whose section children validateIntegrations
     * reads.
     */
    inner class IntegrationRecyclerHolder(integrationViewBinding: IntegrationViewBinding) : RecyclerView.ViewHolder(integrationViewBinding.root) {
        val binding: IntegrationViewBinding = integrationViewBinding
    }

    companion object
}
