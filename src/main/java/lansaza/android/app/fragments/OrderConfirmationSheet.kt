/*
 * Shows the order-complete bottom sheet for a finished checkout, filling amounts, discount, tax,
 * shipping, payment card, gift cards, contact email, addresses, line items and product
 * recommendations into a view binding. Values come from the passed Checkout and also from state
 * held by SDKUtility (subtotal, tax, shipping rate, discount, addresses, guest email). Several
 * later steps of bindCheckout overwrite the order-total text written by earlier ones, so the order
 * of its blocks decides the figure the user sees. onCreate builds the helpers that the view
 * callbacks use, and the binding is only valid between onCreateView and onDestroyView. The buttons
 * either reset the stored subtotal and shipping rate and open a main menu, open the contact
 * screen, or fetch the order over the network and open its detail screen.
 */
package lansaza.android.app.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import lansaza.android.app.MainMenuTypeSeven
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.R
import lansaza.android.app.activities.ContactUsActivity
import lansaza.android.app.adapter.CheckoutCompleteView
import lansaza.android.app.adapter.prefixComma
import lansaza.android.app.adapter2.LineItemAdapter
import lansaza.android.app.databinding.OrderConfirmationBinding

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import ecommerce.plobalapps.shopify.buy3.callbacks.ApiCallbacks
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.model.Discount
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.buy3.requests.OrderDetailsRequest
import ecommerce.plobalapps.shopify.common.PAEventLogger
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility

import io.reactivex.disposables.CompositeDisposable

import java.math.BigDecimal

import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.network.InternetChecker
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs

/**
 * The Checkout given here is the source of every figure that bindCheckout reads directly; the rest
 * comes from SDKUtility.
 */
class OrderConfirmationSheet(private val checkout: Checkout) : BottomSheetDialogFragment() {
    /**
     * cardEnd, guestEmail and selectedBillingAddress start null; when they are null or empty,
     * bindCheckout falls back to the values stored in SDKUtility.
     */
    private var cardEnd: String? = null
    private var guestEmail: String? = null
    private var selectedBillingAddress: AddressModel? = null
    /**
     * Set from checkout.order just before fetchOrderDetails runs, which reads it with !!, so that
     * order of calls must hold.
     */
    private var orderId: String? = null
    /**
     * Assigned only in onOrderFetched; reading it before a fetch has succeeded throws
     * UninitializedPropertyAccessException.
     */
    lateinit var orderItem: Customer.Order
    private var orderFetched = false
    private var orderNumber: String? = null
    private lateinit var plobalFunctions: AnalyticsTracker
    private lateinit var sdkUtility: SDKUtility
    private lateinit var eventLogger: PAEventLogger
    /**
     * amount and paymentOption are only sent with the failure analytics in fetchOrderDetails; at
     * the default, "" + amount gives the text "0.0".
     */
    private var amount: Float = 0f
    private var paymentOption: PaymentOptionsModel? = null
    /**
     * Created in onCreate and handed to CheckoutCompleteView, so the subscriptions made for
     * recommendations are collected in this one container.
     */
    private lateinit var disposables : CompositeDisposable
    private var _binding: OrderConfirmationBinding? = null
    /**
     * Non-null accessor over _binding; it throws if used before onCreateView or after
     * onDestroyView.
     */
    private val binding get() = _binding!!
    private lateinit var sessionHelper: SecurePrefs

    /**
     * requireActivity does not throw here, because onCreate runs only after the fragment is
     * attached. Every lateinit helper used by the later callbacks is set in this method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        plobalFunctions = AnalyticsTracker.getInstance(requireActivity().applicationContext)
        sdkUtility = SDKUtility.getInstance(requireActivity())
        eventLogger = PAEventLogger.getInstance(requireActivity().applicationContext)
        disposables = CompositeDisposable()
        sessionHelper = SecurePrefs(requireActivity(),requireActivity().packageName)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the dialog adds the returned root to its container
        // itself.
        _binding = OrderConfirmationBinding.inflate(inflater,container,false)
        return binding.root
    }

    /**
     * Binds the data first, then wires the toggle and the buttons. All three need the binding
     * created in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Expand the bottom sheet completely
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheet = (dialogInterface as BottomSheetDialog)
                .findViewById<View>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
        bindCheckout(checkout)
        setupToggle()
        setupClickListeners()
    }

    private fun setupClickListeners() {
            // The stored subtotal is reset to "0" and the shipping rate to null. bindCheckout
            // reads both, so a later sheet starts without this order's values.
            binding.btnContinueShopping.setOnClickListener {
                sdkUtility.setSubtotalprice("0")
                sdkUtility.setShippingRate(null)
                dismiss()
                // A menu type equal to "7", ignoring case, opens MainMenuTypeSeven; an empty or
                // any other value opens MainMenuTypeThree.
                startActivity(if (!TextUtils.isEmpty(AppConfig.clientBasicInfo.getMenu_type()) && AppConfig.clientBasicInfo.getMenu_type().equals("7", true)) {
                    Intent(requireActivity(), MainMenuTypeSeven::class.java)
                } else {
                    Intent(requireActivity(), MainMenuTypeThree::class.java)
                })
                requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
            }
            binding.btnContactUs.setOnClickListener {
                startActivity(Intent(activity, ContactUsActivity::class.java))
                requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
            }
        // Registering an empty listener makes this view clickable, so taps on it are handled here
        // and go no further.
        binding.clickConsumer.setOnClickListener {
        }
            binding.btnOrderDetails.setOnClickListener {
                // The connection is checked first; when offline, only a toast is shown and no
                // request is made.
                val network = InternetChecker.getInstance(requireActivity().applicationContext)
                if (network.isConnected()) {
                    // orderId must be set before fetchOrderDetails, which dereferences it with !!.
                    orderId = checkout.order.orderId.toString()
                    fetchOrderDetails()
                } else {
                    showToast(getString(R.string.check_internet))
                }
            }
    }

    @SuppressLint("SetTextI18n")
    private fun setupToggle() {
        // The current visibility of the history layout decides the new state: visible leads to
        // hidden with the "show" text and down arrow, anything else to visible with the "hide"
        // text and up arrow.
        binding.imgToggleHistory.setOnClickListener {
            if (binding.layoutOrderHistory.visibility == View.VISIBLE) {
                binding.layoutOrderHistory.visibility = View.GONE
                binding.tvToggleHistory.text = requireContext().getString(R.string.show_oder_history)
                binding.imgToggleHistory.setImageResource(R.drawable.ic_path_arrow_dwn)
            } else {
                binding.tvToggleHistory.text = requireContext().getString(R.string.hide_oder_history)
                binding.imgToggleHistory.setImageResource(R.drawable.ic_patharr_up)
                binding.layoutOrderHistory.visibility = View.VISIBLE
            }
        }
    }

    /**
     * With fromSessionHelper true and no first name on the checkout's shipping address, the
     * logged-in customer's first name is used. Otherwise the old stored checkout's address is
     * tried, then "". A name taken from this checkout gets a trailing space, so first name "A"
     * returns "A ".
     */
    private fun getCustomerFirstName(checkout : Checkout,fromSessionHelper:Boolean): String? {
        return if(fromSessionHelper && (checkout.shippingAddress?.firstName.isNullOrEmpty())){
            SDKUtility.getCustomer().firstName
        }else{
            if ((checkout.shippingAddress?.firstName.isNullOrEmpty())){//local sdk
                sdkUtility.getCheckoutOld().shippingAddress?.firstName?:""
            }else{
                "${checkout.shippingAddress?.firstName} "
            }
        }
    }

    /**
     * Uses the old stored checkout's shipping address when this checkout has no last name; returns
     * "" when neither address has one.
     */
    private fun getCustomerLastName(checkout : Checkout): String? {
        val shippingAddress = if(checkout.shippingAddress?.lastName.isNullOrEmpty()){//local sdk
            sdkUtility.getCheckoutOld().shippingAddress
        }else{
            checkout.shippingAddress
        }
        return shippingAddress?.lastName?:""
    }

    /**
     * Fills every section in a fixed order: header, discount, subtotals, tax, order total, card
     * and paid amount, gift cards, shipping, email and greeting, shipping address, order number,
     * billing address, line items, recommendations. The order-total text is written at several
     * points, and the last write wins.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    private fun bindCheckout(checkout: Checkout) {
        binding.layoutContent.visibility = View.VISIBLE
        val utils: Utility = Utility.getInstance(context)

        // Amount shown at the top
        binding.tvHeaderAmount.text = plobalFunctions.getMoneyFormat("${checkout.subtotalPrice}")

        // A stored local discount takes priority over a discount from the web. If both are
        // missing, or the chosen amount is null or empty, the discount row is hidden. A shown
        // amount gets the "- " prefix.
        if (sdkUtility.getLocalDiscount() != null && sdkUtility.getLocalDiscount().amount != null
            && sdkUtility.getLocalDiscount().amount.isNotEmpty()) {
            binding.tvDiscount.text = "- ${plobalFunctions.getMoneyFormat("${sdkUtility.getLocalDiscount().amount}")}"
        } else {
            when(sdkUtility.getDiscounfFromWeb()!=null){
                true->{
                    sdkUtility.getDiscounfFromWeb().amount?.let {
                        if (sdkUtility.getDiscounfFromWeb().amount.isNotEmpty()) {
                            binding.tvDiscount.text = "- ${plobalFunctions.getMoneyFormat("${sdkUtility.getDiscounfFromWeb().amount}")}"
                        } else {
                            binding.layoutDiscount.visibility = View.GONE
                        }
                    } ?: run {
                        binding.layoutDiscount.visibility = View.GONE
                    }
                }
                false->{
                    binding.layoutDiscount.visibility = View.GONE
                }
            }
        }
        // Subtotal
        binding.tvSubtotal.text =plobalFunctions.getMoneyFormat("${checkout.subtotalPrice}")

        // Product Subtotal
        binding.tvProductSubtotal.text =plobalFunctions.getMoneyFormat("${checkout.subtotalPrice}")

        // VAT
        if (!checkout.taxesIncluded) {
            // toInt truncates, so a tax of 0.40 gives 0 and hides the tax row, while 1.20 is
            // shown.
            if (checkout.taxPrice.toInt() > 0) {
                binding.tvTax.text =plobalFunctions.getMoneyFormat("${checkout.taxPrice}")
            } else {
                binding.layoutTax.visibility = View.GONE
            }
            try {
                // When a web discount exists, a stored total tax above zero replaces the checkout
                // tax and shows the row again. If a parse fails, the exception is printed and the
                // earlier tax text stays.
                if (sdkUtility.getDiscounfFromWeb() != null && view?.findViewById<TextView>(R.id.tvTax) != null) {
                    if (sdkUtility.getTotalTax().toFloat() > 0) {
                        binding.layoutTax.visibility = View.VISIBLE
                        binding.tvTax.text =plobalFunctions.getMoneyFormat("${sdkUtility.getTotalTax()}")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            binding.layoutTax.visibility = View.GONE
        }

        // Order Total
        binding.tvOrderTotal.text =plobalFunctions.getMoneyFormat("${checkout.totalPrice}")
        // Starts from the stored subtotal string. This line is outside any try, so that string
        // must parse as a number.
        var itemsSubtotal = sdkUtility.getSubtotalprice().toDouble()
        var discountObject : Discount? = null
        // With a web discount, the total becomes the subtotal alone (subtotal-only discount, or
        // taxes included) or subtotal plus stored tax. Example: subtotal "40", tax "3.2", taxes
        // not included gives 43.2, which overwrites the checkout total text. discountObject stays
        // non-null only on this path, and the shipping steps below use it to decide whether to add
        // shipping.
        if(sdkUtility.getDiscounfFromWeb() != null ){
            try {
            discountObject = sdkUtility.getDiscounfFromWeb()
            if (discountObject != null) {
                if (discountObject.subtotalOnly == true) {
                    itemsSubtotal = sdkUtility.getSubtotalprice().toDouble()
                } else if (sdkUtility.getTaxIncluded() == false) {
                    itemsSubtotal = sdkUtility.getTotalTax()
                        .toDouble() + sdkUtility.getSubtotalprice().toDouble()
                } else {
                    itemsSubtotal = sdkUtility.getSubtotalprice().toDouble()
                }
                val fSubTotal = plobalFunctions.getMoneyFormat(itemsSubtotal.toString())
                binding.tvOrderTotal.text = fSubTotal
            }
            } catch (e : java.lang.Exception) {
                e.printStackTrace()
            }
        }else {
            // Without a web discount, itemsSubtotal gains the tax but is not written to the screen
            // here; the checkout total stays unless a shipping step below writes it. Only the
            // exact text "0" skips this step.
            if (sdkUtility.getSubtotalprice() != "0") {
                if (sdkUtility.getTaxIncluded() == false) {
                    itemsSubtotal =
                        sdkUtility.getTotalTax().toDouble() + sdkUtility.getSubtotalprice()
                            .toDouble()
                } else {
                    itemsSubtotal = sdkUtility.getSubtotalprice().toDouble()
                }
            }
        }
        // A cardEnd field of exactly "1" gets a fixed prefix before cardStringStarts formats it.
        // Either card path sets the paid amount to the checkout total.
        if (!cardEnd.isNullOrEmpty()) {
            if (cardEnd == "1") {
                cardEnd = "111111111111111"+cardEnd
            }
            binding.tvCardEnding.text = "ending with " + plobalFunctions.cardStringStarts(cardEnd!!)
            binding.tvPaidAmount.text = "-" + plobalFunctions.getMoneyFormat("${checkout.totalPrice}")

        } else if (sdkUtility.getCardEnd() != null && sdkUtility.getCardEnd().isNotEmpty()) {
            cardEnd = "fdfdfdfdfdfd" + sdkUtility.getCardEnd()
            cardEnd = plobalFunctions.cardStringStarts(cardEnd!!)
            binding.tvCardEnding.text = "ending with " + plobalFunctions.cardStringStarts(cardEnd!!)
            binding.tvPaidAmount.text = "-" +  plobalFunctions.getMoneyFormat("${checkout.totalPrice}")

        }
        else {
            // With no card ending from either source, both the card row and the paid row are
            // hidden.
            binding.lblCard.visibility = View.GONE
            binding.tvCardEnding.visibility = View.GONE
            binding.lblPaid.visibility = View.GONE
            binding.tvPaidAmount.visibility = View.GONE
        }

        // Each gift card whose amount text is not "0.0" adds a row and is subtracted from the
        // checkout total. Example: total 50 with cards 20 and 0.0 shows one "-20" row and a total
        // of 30. The result replaces the order total and the paid text, ignoring the totals
        // computed above.
        if (checkout.appliedGiftCards.size > 0) {
            var orderTotal : BigDecimal = checkout.totalPrice
            for (i in checkout.appliedGiftCards.indices) {
                val item: View = layoutInflater.inflate(R.layout.layout_gift_card, null)
                if (checkout.appliedGiftCards[i].amount.toString() != "0.0") {
                    binding.layoutGiftCards.addView(item)
                    orderTotal = orderTotal.subtract(BigDecimal(checkout.appliedGiftCards[i].amount.toString()))
                    val textAmount = item.findViewById<TextView>(R.id.tvGiftCardAmount)
                    textAmount.text = "-"+plobalFunctions.getMoneyFormat(checkout.appliedGiftCards[i].amount.toString())
                }
            }
            binding.tvOrderTotal.text = plobalFunctions.getMoneyFormat(orderTotal.toString())
            binding.tvPaidAmount.text = "-" + plobalFunctions.getMoneyFormat(orderTotal.toString())

        }

        // A shipping line on the checkout wins over stored shipping. Its title is shown only when
        // it is non-empty.
        if (checkout.shippingLine!=null) {
            binding.layoutShipping.visibility = View.VISIBLE
            if (checkout.shippingLine!!.title.isNotEmpty()) {
                binding.lblShippingMethod.visibility = View.VISIBLE
                binding.tvShippingMethod.visibility = View.VISIBLE
                binding.tvShippingMethod.text = checkout.shippingLine!!.title

            } else {
                binding.lblShippingMethod.visibility = View.GONE
                binding.tvShippingMethod.visibility = View.GONE
            }

            // Only the first shipping discount allocation is subtracted. toInt truncates, so a
            // remainder of 0.50 counts as zero and falls to the free branch. Example: shipping 10
            // with allocation 10 leaves 0.
            if ((checkout.discountAllocationShipping != null) && (checkout.discountAllocationShipping.size > 0)) {
                val shippingPrice = checkout.shippingLine!!.price

                val discountedPrice = shippingPrice.subtract(BigDecimal(checkout.discountAllocationShipping.get(0).amount))

                if (discountedPrice.toInt() > 0) {
                    binding.tvShippingPrice.text =plobalFunctions.getMoneyFormat("$discountedPrice")
                    // Shipping is added to the shown total only when a web discount was found
                    // above. Otherwise the total text set earlier stays.
                    if (discountObject!=null) {
                        itemsSubtotal = itemsSubtotal+ discountedPrice.toString().toDouble()
                        val fSubTotal = plobalFunctions.getMoneyFormat(itemsSubtotal.toString())
                        binding.tvOrderTotal.text = fSubTotal
                    }
                } else {
                    // Starts as the "free" text. It is replaced by the stored rate, which is also
                    // added to the total, only when the stored subtotal and the stored rate are
                    // both above zero.
                    var ratestring = getString(R.string.txt_free)
                    if (sdkUtility.getSubtotalprice().toFloat() > 0) {
                        if (sdkUtility.getShippingRate() != null) {
                            if (sdkUtility.getShippingRate().toDouble() > 0) {
                                itemsSubtotal =
                                    (sdkUtility.getShippingRate().toDouble() + itemsSubtotal)
                                // Rounds to two decimals through Math.round on hundredths.
                                // Example: 43.2 + 5.456 = 48.656, which becomes 48.66.
                                val dtotal: Double = Math.round((itemsSubtotal) * 100.0) / 100.0
                                binding.tvOrderTotal.text = plobalFunctions.getMoneyFormat(dtotal.toString())
                                ratestring = plobalFunctions.getMoneyFormat(sdkUtility.getShippingRate())
                            }
                        }
                    }
                    binding.tvShippingPrice.text =ratestring
                }
            }

            else {
                // Same truncation rule as above, applied to the undiscounted line price.
                if (checkout.shippingLine!!.price.toInt() > 0) {
                    binding.tvShippingPrice.text =plobalFunctions.getMoneyFormat(checkout.shippingLine!!.price.toString())
                    if (discountObject!=null) {
                        itemsSubtotal = itemsSubtotal+ checkout.shippingLine!!.price.toString().toDouble()
                        val fSubTotal = plobalFunctions.getMoneyFormat(itemsSubtotal.toString())
                        binding.tvOrderTotal.text = fSubTotal
                    }
                } else {
                    // check before setting free or price
                    var ratestring = getString(R.string.txt_free)
                    if (sdkUtility.getSubtotalprice().toFloat() > 0) {

                        if (sdkUtility.getShippingRate() != null) {
                            if (sdkUtility.getShippingRate().toDouble() > 0) {
                                itemsSubtotal =
                                    (sdkUtility.getShippingRate().toDouble() + itemsSubtotal)
                                val dtotal: Double = Math.round((itemsSubtotal) * 100.0) / 100.0
                                binding.tvOrderTotal.text = plobalFunctions.getMoneyFormat(dtotal.toString())
                                ratestring = plobalFunctions.getMoneyFormat(sdkUtility.getShippingRate())
                            }
                        }
                    }
                    binding.tvShippingPrice.text =ratestring
                }
            }

        }
        else {
            // Without a shipping line, the stored rate drives the section. A null or empty rate
            // hides shipping and the method.
            if (sdkUtility.getShippingRate() != null) {
                if (sdkUtility.getShippingRate() != "") {

                    if ((checkout.discountAllocationShipping != null) && (checkout.discountAllocationShipping.size > 0)) {
                        // The stored rate must parse as a BigDecimal here, and this block has no
                        // try around it.
                        val shippingPrice = BigDecimal(sdkUtility.getShippingRate())
                        val discountedPrice = shippingPrice.subtract(BigDecimal(checkout.discountAllocationShipping.get(0).amount))
                        if (discountedPrice.toInt() > 0) {
                            binding.tvShippingPrice.text =plobalFunctions.getMoneyFormat("$discountedPrice")
                            if (discountObject!=null) {
                                itemsSubtotal = itemsSubtotal+ discountedPrice.toString().toDouble()
                                val fSubTotal = plobalFunctions.getMoneyFormat(itemsSubtotal.toString())
                                binding.tvOrderTotal.text = fSubTotal
                            }
                        } else {
                            var ratestring = getString(R.string.txt_free)
                            if (sdkUtility.getSubtotalprice().toFloat() > 0) {
                                if (sdkUtility.getShippingRate() != null) {
                                    if (sdkUtility.getShippingRate().toDouble() > 0) {
                                        itemsSubtotal =
                                            (sdkUtility.getShippingRate().toDouble() + itemsSubtotal)
                                        val dtotal: Double =
                                            Math.round((itemsSubtotal) * 100.0) / 100.0
                                        binding.tvOrderTotal.text = plobalFunctions.getMoneyFormat(dtotal.toString())
                                        ratestring =
                                            plobalFunctions.getMoneyFormat(sdkUtility.getShippingRate())
                                    }
                                }
                            }
                            binding.tvShippingPrice.text =ratestring
                        }
                    } else {
                        // The label lets return@shippingRate leave only this block after a
                        // positive rate has been shown and added, without leaving bindCheckout.
                        run shippingRate@{
                            var ratestring = getString(R.string.txt_free)
                            if (sdkUtility.getSubtotalprice().toFloat() > 0) {
                                if (sdkUtility.getShippingRate() != null) {
                                    if (sdkUtility.getShippingRate().toDouble() > 0) {
                                        binding.tvShippingPrice.text =plobalFunctions.getMoneyFormat(sdkUtility.getShippingRate().toString())
                                        // Reached only after the rate check above has passed, so
                                        // the right side of the || holds and the rate is added to
                                        // the total even without a discount.
                                        if (discountObject!=null || sdkUtility.getShippingRate() != null && sdkUtility.getShippingRate().toDouble() > 0) {

                                            itemsSubtotal =
                                                (sdkUtility.getShippingRate().toDouble()+ itemsSubtotal)
                                            val fSubTotal = plobalFunctions.getMoneyFormat(itemsSubtotal.toString())
                                            binding.tvOrderTotal.text = fSubTotal
                                        }
                                        return@shippingRate
                                    }
                                }
                            }
                            if (sdkUtility.getSubtotalprice().toFloat() > 0) {
                                if (sdkUtility.getShippingRate() != null) {
                                    if (sdkUtility.getShippingRate().toDouble() > 0) {
                                        itemsSubtotal =
                                            (sdkUtility.getShippingRate().toDouble() + itemsSubtotal)
                                        val dtotal: Double =
                                            Math.round((itemsSubtotal) * 100.0) / 100.0
                                        binding.tvOrderTotal.text = plobalFunctions.getMoneyFormat(dtotal.toString())
                                        ratestring = plobalFunctions.getMoneyFormat(sdkUtility.getShippingRate())
                                    }
                                }
                            }
                            binding.tvShippingPrice.text =ratestring
                        }
                    }
                    // The method name is taken from stored state, because this path has no
                    // shipping line to read a title from.
                    val method = sdkUtility.getShippingMethod().toString()
                    if (method.isNotEmpty()) {
                        binding.lblShippingMethod.visibility = View.VISIBLE
                        binding.tvShippingMethod.visibility = View.VISIBLE

                        binding.tvShippingMethod.text = sdkUtility.getShippingMethod().toString()
                    }

                } else {
                    binding.layoutShipping.visibility = View.GONE
                    binding.lblShippingMethod.visibility = View.GONE
                    binding.tvShippingMethod.visibility = View.GONE
                }
            } else {
                binding.layoutShipping.visibility = View.GONE
                binding.lblShippingMethod.visibility = View.GONE
                binding.tvShippingMethod.visibility = View.GONE
            }
        }

        Log.e("BTNORDER-GEMAIL::","$guestEmail")
        // A guest email held in the field is shown, the order-details button is hidden, and the
        // greeting is built by showThankYouHeader.
        if (!TextUtils.isEmpty(guestEmail)) {
            binding.tvEmail.text = guestEmail
            binding.btnOrderDetails.visibility = View.GONE
            showThankYouHeader()
        } else {
            Log.e("BTNORDER-LOGIN::","${utils.IsUserLoggedIn()}")
            Log.e("BTNORDER-CUSTOMER::","${SDKUtility.getCustomer()}")
            // A logged-in user with a stored customer gets the customer's email and a name-based
            // greeting, and keeps the order-details button.
            if (utils.IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
                binding.tvEmail.text = SDKUtility.getCustomer().email
                binding.tvThankYou.text = "${getString(R.string.title_thank_you)} ${getCustomerFirstName(checkout,true)} ${getCustomerLastName(checkout)}!"
            } else {
                showThankYouHeader()
                // The stored guest email is shown once and then cleared, so it is not carried into
                // a later order.
                if (sdkUtility.getGuestEmail() != null && sdkUtility.getGuestEmail() != "") {

                    binding.tvEmail.text = sdkUtility.getGuestEmail()
                    sdkUtility.setGuestEmail("")
                }
                binding.btnOrderDetails.visibility = View.GONE
            }
        }


        // The stored shipping address takes priority. Its fields go through toString, so a null
        // field becomes the text "null", which formatAddress skips.
        if (sdkUtility.getShippingAddress() != null) {
            binding.tvShippingAddress.text = formatAddress(sdkUtility.getShippingAddress().firstName.toString(),sdkUtility.getShippingAddress().lastName.toString(),sdkUtility.getShippingAddress().address1.toString(),
                "",sdkUtility.getShippingAddress().city.toString(),sdkUtility.getShippingAddress().province.toString()
                ,sdkUtility.getShippingAddress().country.toString(),sdkUtility.getShippingAddress().zip.toString(),sdkUtility.getShippingAddress().phone.toString())

        } else if (checkout.shippingAddress != null) {
            // The checkout fallback passes an empty first name and an empty phone, so only the
            // remaining fields appear.
            binding.tvShippingAddress.text = formatAddress("",checkout.shippingAddress?.lastName,checkout.shippingAddress?.address1,"",checkout.shippingAddress?.city,checkout.shippingAddress?.province
            ,checkout.shippingAddress?.country,checkout.shippingAddress?.zip,"")

        }

        binding.tvOrderNumber.text = getString(R.string.txt_order_number) +" " +checkout.order.orderNumber

        // The field address takes priority over the stored billing address. An empty address1
        // hides the whole billing block, even when other fields are set.
        if (selectedBillingAddress != null) {
            if (selectedBillingAddress!!.getAddress1().isEmpty()) {
                binding.lblBillingAddress.visibility = View.GONE
                binding.tvBillingAddress.visibility = View.GONE

            } else {
                binding.lblBillingAddress.visibility = View.VISIBLE
                binding.tvBillingAddress.visibility = View.VISIBLE
                binding.tvBillingAddress.text =formatAddress(selectedBillingAddress!!.getFirst_name(),selectedBillingAddress!!.getLast_name(),selectedBillingAddress!!.getAddress1(),
                ""
                    ,selectedBillingAddress!!.getCity(),selectedBillingAddress!!.getState(),selectedBillingAddress!!.getCountry(),selectedBillingAddress!!.getPincode(),
                    selectedBillingAddress!!.getMobile()
                )
            }
        } else {
            if (sdkUtility.getBillingAddress() != null) {
                if (sdkUtility.getBillingAddress().getAddress1().isEmpty()) {
                    binding.lblBillingAddress.visibility = View.GONE
                    binding.tvBillingAddress.visibility = View.GONE
                } else {
                    binding.lblBillingAddress.visibility = View.VISIBLE
                    binding.tvBillingAddress.visibility = View.VISIBLE
                    binding.tvBillingAddress.text =formatAddress(sdkUtility.getBillingAddress().getFirstName(),sdkUtility.getBillingAddress().getLastName(),sdkUtility.getBillingAddress().getAddress1()
                        ,""
                        ,sdkUtility.getBillingAddress().getCity(),sdkUtility.getBillingAddress().getProvince(),sdkUtility.getBillingAddress().getCountry(),sdkUtility.getBillingAddress().getZip(),
                        sdkUtility.getBillingAddress().getPhone()
                    )
                }
            } else {
                binding.lblBillingAddress.visibility = View.GONE
                binding.tvBillingAddress.visibility = View.GONE
            }
        }

        // checkoutLineItems must be an ArrayList at runtime, or this cast throws
        // ClassCastException.
        val lineItems: ArrayList<LineItem> = checkout.checkoutLineItems as ArrayList<LineItem>
        val currency: String = checkout.currency

        // Line items are bound before recommendations; both write into the same binding.
        setupLineItems(lineItems, currency)
        loadRecommendations(checkout)
    }

    /**
     * Each part is skipped when null, empty or the literal text "null", which toString on a null
     * field produces. First and last name are joined by a space. Every later part goes through
     * prefixComma.
     */
    private fun formatAddress(
        firstName: String?,
        lastName: String?,
        address: String?,
        address2: String?,
        city: String?,
        state: String?,
        country: String?,
        zip: String?,
        phno: String?
    ): String? {
        var formatted = StringBuilder()
        if (!firstName.isNullOrEmpty() && firstName != "null") {
            // The space after the first name stays even when the last name is skipped, and so sits
            // before the next part.
            formatted.append("$firstName ")
        }
        if (!lastName.isNullOrEmpty() && lastName != "null") {
            formatted.append("$lastName")
        }
        if (!address.isNullOrEmpty() && address != "null") {
            formatted.append("${address.prefixComma()}")
        }
        if (!address2.isNullOrEmpty() && address2 != "null") {
            formatted.append("${address2.prefixComma()}")
        }
        if (!city.isNullOrEmpty() && city != "null") {
            formatted.append("${city.prefixComma()}")
        }
        if (!state.isNullOrEmpty() && state != "null") {
            formatted.append("${state.prefixComma()}")
        }
        if (!country.isNullOrEmpty() && country != "null") {
            formatted.append("${country.prefixComma()}")
        }
        if (!zip.isNullOrEmpty() && zip != "null") {
            formatted.append("${zip.prefixComma()}")
        }

        if (!phno.isNullOrEmpty() && phno != "null") {
            formatted.append(phno.prefixComma())
        }
        // Returns an empty string, never null, when every part is skipped.
        return formatted.toString()
    }

    /**
     * The binding is cleared because the view can be destroyed while the fragment lives on. binding
     * throws if it is used after this.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Lays items out in a horizontal row. A new adapter replaces any previous one on each call.
     */
    fun setupLineItems(orderItemList: ArrayList<LineItem>, currency: String) {
        binding.rvLineItems.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
        val lineItemAdapter = LineItemAdapter(orderItemList, requireContext(), currency)

        binding.rvLineItems.setAdapter(lineItemAdapter)
    }

    private fun fetchOrderDetails() {
        // A new request is built for each tap. orderId must already be set, since it is
        // dereferenced with !!. Success hands the order to onOrderFetched. A failure only sends
        // payment-fail analytics with amount and paymentOption and shows nothing to the user.
        OrderDetailsRequest(AppExecutors.getInstance(), SDKUtility.graphClient(),requireActivity(),getString(R.string.tag_analytics_checkout)).fetchOrder(orderId!!,object :
            ApiCallbacks.ResponseCallback<Customer.Order> {
            override fun onResponse(data: Customer.Order) {
                onOrderFetched(data)
            }
            override fun onError(e: Throwable?) {
                // requireActivity throws if the fragment has been detached by the time the
                // callback runs; the catch prints that instead of crashing.
                try {
                    eventLogger.sendPaymentFailAnalytics(
                        requireActivity().applicationContext,
                        "" + amount,
                        paymentOption
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })

    }

    /**
     * Stores the order, then opens the detail screen by class name. Its extras carry the order and
     * the name of this screen as the source. Any exception, such as requireActivity failing after
     * the fragment has detached, is printed and swallowed.
     */
    private fun onOrderFetched(order: Customer.Order) {
        try {
            orderFetched = true
            orderItem = order
            orderNumber = orderItem.orderNumber.toString()
            val intent = Intent().setClassName(requireActivity(), "lansaza.android.app.activities.MyOrdersDetailsActivity")
            intent.putExtra("extra_details", orderItem)
            intent.putExtra("source_screen", requireContext().getString(R.string.order_confirmation_screen))
            startActivity(intent)
            requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadRecommendations(checkout: Checkout) {
        // Reads index 0, so the checkout needs at least one line item. The product global-ID
        // prefix is removed, leaving the bare id that CheckoutCompleteView loads recommendations
        // for.
        var pid : String = checkout.checkoutLineItems[0].productId
        if (pid.contains("gid://shopify/Product/")) {
            pid = pid.replace("gid://shopify/Product/","")
        }
        CheckoutCompleteView(requireContext(),"checkout_complete_page",plobalFunctions, binding.lnrRecommendation,layoutInflater,pid,disposables).load()
    }

    private fun showToast(message: String) {
        // A Toast built with its constructor uses the short duration. Its text comes from the
        // custom layout's tvMessage view.
        val toast = Toast(requireActivity())
        val layout: View = LayoutInflater.from(requireActivity()).inflate(R.layout.toast_layout, null)
        val textView: TextView = layout.findViewById(R.id.tvMessage)
        textView.text = message
        toast.view = layout
        toast.show()  }

    @SuppressLint("SetTextI18n")
    private fun showThankYouHeader() {
        if (sdkUtility.getCheckoutOld() != null) {
            if (sdkUtility.getCheckoutOld().shippingAddress != null) {
                binding.layoutShippingInfo.visibility = View.VISIBLE
                val name = StringBuilder()
                if (sdkUtility.getCheckoutOld().shippingAddress.firstName != null)
                    if (sdkUtility.getCheckoutOld().shippingAddress.firstName.length > 0) {
                        if (sdkUtility.getCheckoutOld().shippingAddress.firstName != "null") {
                            name.append("${sdkUtility.getCheckoutOld().shippingAddress.firstName.trim()} ")
                        }
                    }

                if (sdkUtility.getCheckoutOld().shippingAddress.lastName != null)
                    if (sdkUtility.getCheckoutOld().shippingAddress.lastName.length > 0) {
                        if (sdkUtility.getCheckoutOld().shippingAddress.lastName != "null") {
                            name.append(sdkUtility.getCheckoutOld().shippingAddress.lastName)
                        }
                    }

                binding.tvThankYou.text = "${getString(R.string.title_thank_you)} ${name}!"
            } else {
                binding.tvThankYou.text = "${getString(R.string.title_thank_you)}!"
                binding.layoutShippingInfo.visibility = View.GONE
            }
        } else {
            binding.tvThankYou.text = "${getString(R.string.title_thank_you)}!"
            binding.layoutShippingInfo.visibility = View.GONE
        }

    }
}
