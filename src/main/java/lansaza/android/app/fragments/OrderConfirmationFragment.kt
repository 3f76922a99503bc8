/*
 * Shows the screen that follows a checkout. It works out whether the payment succeeded, sends
 * success or failure events, clears the cart, and fills the layout with the items, prices,
 * discounts, tax, shipping, card, order number, email and addresses. onCreateView reads the
 * arguments and then starts both fetchOrder and loadCheckout. The callbacks of those two methods
 * both write paymentSuccess, orderNumber and orderId, and the shown code sets no order between
 * them. On success, showCheckoutDetails renders the SDKUtility singleton's new checkout, or the
 * old one when there is no new checkout, and picks among several sources for each figure. The
 * companion lists and SDKUtility's checkout data are read here and cleared in onDestroy.
 */
package lansaza.android.app.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import lansaza.android.app.MainMenuTypeSeven
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.R
import lansaza.android.app.activities.ContactUsActivity
import lansaza.android.app.adapter2.LineItemAdapter
import lansaza.android.app.adapter.ActivityCallback
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.adapter.prefixComma
import lansaza.android.app.adapter.CheckoutCompleteView
import lansaza.android.app.databinding.OrderConfirmationBinding

import ecommerce.plobalapps.shopify.buy3.callbacks.ApiCallbacks
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.model.Discount
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.buy3.requests.OrderDetailsRequest
import ecommerce.plobalapps.shopify.checkout.CartClearer
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility
import ecommerce.plobalapps.shopify.tasks.ApiTask

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal

import kotlin.math.roundToInt

import org.json.JSONObject

import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.common.SessionManager
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.GiftCard
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.CartItemHelper

/**
 * Relies on BaseAppFragment-side members such as fragmentActivity, prefs, settings, eventLogger,
 * internetChecker, performHaptic and showCustomToast, which are used here but not declared in this
 * class.
 */
class OrderConfirmationFragment() : BaseAppFragment() {

    /**
     * Billing address passed in the arguments; when present it takes precedence over SDKUtility's
     * billing address in showCheckoutDetails.
     */
    private var billingAddress: AddressModel? = null
    private var appConfig: lansaza.android.app.adapter.AppConfig? = null
    private var sessionManager: SessionManager? = null
    private var webCheckout = false
    /**
     * Holds the subscriptions of the recommended products view started in loadCheckout; it is
     * created in onCreateView before loadCheckout, so the callback's !! finds it.
     */
    private var disposables: CompositeDisposable? = null
    private var isWebCheckout: Boolean = false
    private var fromNativeCheckout: Boolean = false
    private var isShopifyCurrency: Boolean = false
    /**
     * Card text from the arguments, already passed once through settings.cardStringStarts, or
     * empty when the key is missing. It is assigned only when the fragment has arguments, and
     * showCheckoutDetails reads it, so that method needs arguments to have been supplied.
     */
    lateinit var cardNo: String
    /**
     * Filled by openOrderDetails from the fetched order and sent as the extra to the order details
     * screen.
     */
    lateinit var orderItem: Customer.Order
    /**
     * Host activity cast to ActivityCallback in onCreateView; showPaymentStatus forwards the
     * payment title through it.
     */
    private var fragmentCommunication: ActivityCallback? = null
    /**
     * Layout binding, inflated first in onCreateView; every view update in this class goes through
     * it with !!, so no update may run before inflation.
     */
    private var binding: OrderConfirmationBinding? = null
    /**
     * Shared SDKUtility instance holding the checkouts, discounts, tax, shipping, card and
     * addresses that showCheckoutDetails reads; other classes can read it, but only this class can
     * set it.
     */
    var sdkUtility: SDKUtility? = null
        private set
    /**
     * Outcome written by the fetchOrder and loadCheckout callbacks. It starts false, and a
     * response whose title matches neither the thank-you nor the failure text leaves it as an
     * earlier callback set it.
     */
    private var paymentSuccess = false
    /**
     * Order number taken from a response or a fetched order; it is the last fallback for the order
     * number label.
     */
    private var orderNumber: String? = null
    /**
     * Id from the arguments. A missing or empty id makes fetchOrder use ApiTask instead of
     * fetching the order by id, and openOrderDetails refills a null id from SDKUtility.
     */
    private var orderId: String? = null
    /**
     * Sent as text with each failure event, for example 12.5f becomes "12.5"; it stays 0 when the
     * argument is missing.
     */
    private var paymentAmount: Float = 0f
    /**
     * When not empty, showCheckoutDetails shows this as the email, hides the view order button and
     * uses the guest details.
     */
    private var guestEmail: String? = null
    /**
     * Passed to every CartClearer created here, together with the application context.
     */
    private var isFromBuyNow = false
    /**
     * Payment option from the arguments; loadPaymentModel overwrites its name and id from prefs
     * and needs it to be non-null.
     */
    private var paymentModel: PaymentOptionsModel? = null
    /**
     * Prefix for the title events, which gives for example "SuccessFailPg-title_thank_you".
     */
    private val analyticsPrefix = "SuccessFailPg-"

    /**
     * Inflates the layout, copies the arguments into fields, gets the shared singletons, then
     * starts both loads and wires the buttons. The order matters because the later steps and their
     * callbacks use binding, sdkUtility and disposables with !!.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_order_confirmation, container, false)

        // Throws when the host activity does not implement ActivityCallback.
        fragmentCommunication = fragmentActivity as ActivityCallback
        // Each value is read only when its key exists, so a missing key leaves the field's default
        // in place.
        if (arguments != null) {
            if ((arguments as Bundle).containsKey(getString(R.string.tag_is_from_buy_now))) {
                isFromBuyNow =
                    (arguments as Bundle).getBoolean(getString(R.string.tag_is_from_buy_now))
            }
            if ((arguments as Bundle).containsKey(getString(R.string.guest_email))) {
                guestEmail = (arguments as Bundle).getString(getString(R.string.guest_email))
            }
            // These keys are literal strings while the others come from string resources, so a
            // caller must put the values under the same literals.
            if ((arguments as Bundle).containsKey("orderId")) {
                orderId = (arguments as Bundle).getString("orderId")
            }
            if ((arguments as Bundle).containsKey("payment_amount")) {
                paymentAmount =
                    (arguments as Bundle).getFloat("payment_amount", 0f)
            }
            if ((arguments as Bundle).containsKey(getString(R.string.billing_address))) {
                billingAddress = (arguments as Bundle)
                    .getParcelable(getString(R.string.billing_address))
            }
            if ((arguments as Bundle).containsKey("isWebCheckout")) {
                isWebCheckout =
                    (arguments as Bundle).getBoolean("isWebCheckout", false)
            }
            if ((arguments as Bundle).containsKey("fromNativeCheckout")) {
                fromNativeCheckout =
                    (arguments as Bundle).getBoolean("fromNativeCheckout")
            }

            // cardStringStarts is applied here and applied again when showCheckoutDetails builds
            // the card label.
            if ((arguments as Bundle).containsKey(getString(R.string.card_end))) {
                cardNo = (arguments as Bundle).getString(getString(R.string.card_end), "")
                cardNo = settings.cardStringStarts(cardNo)
            } else {
                cardNo = ""
            }

            if ((arguments as Bundle).containsKey(getString(R.string.billing_address))) {
                billingAddress = (arguments as Bundle)
                    .getParcelable(getString(R.string.billing_address))
            }

            if ((arguments as Bundle).containsKey(getString(R.string.tag_payment_model))) {
                paymentModel = (arguments as Bundle)
                    .getParcelable(getString(R.string.tag_payment_model))
            }
            // Read only when arguments exist; without arguments it stays false.
            isShopifyCurrency = prefs.getBoolean(getString(R.string.tag_shopify_currency), false)
        }
        // Created before loadCheckout because that method's success callback hands disposables!!
        // to CheckoutCompleteView.
        disposables = CompositeDisposable()
        appConfig = lansaza.android.app.adapter.AppConfig.getInstance()
        sessionManager = SessionManager.getInstance()

        // Set before the loads start, since their callbacks and showCheckoutDetails dereference
        // sdkUtility with !!.
        sdkUtility = SDKUtility.getInstance(fragmentActivity)

        // fetchOrder and loadCheckout each start a request, and their callbacks may arrive in
        // either order. Both paths can send success events and clear the cart, and the one that
        // finishes last sets the final paymentSuccess and orderNumber.
        fetchOrder()
        loadCheckout()
        setupOrderHistoryToggle()
        bindButtons()
        return binding!!.root
    }

    /*********************************************************
     * START SHOPIFY PAYMENT CALLBACK *
     *********************************************************/

    private fun fetchOrder() {
        // TextUtils.isEmpty treats null and "" alike, so either takes the ApiTask branch; any
        // other id, including the text "null", is fetched by id below.
        if (TextUtils.isEmpty(orderId)) {
            // The task's result comes back through the TaskCallback passed as its last argument.
            ApiTask(
                -1, null, fragmentActivity.applicationContext, JSONObject(), true,
                "",
                object : TaskCallback {
                    override fun onTaskCompleted(response: Any) {
                        // A response that is not JSON skips to the failure check below, where
                        // paymentSuccess still holds its earlier value.
                        if (response is JSONObject) {
                            try {
                                // The title decides the outcome by substring match. Text
                                // containing the thank-you string marks success, text containing
                                // the failure string marks failure, and any other title leaves
                                // paymentSuccess unchanged. A response with no title counts as
                                // success.
                                if (response.has(getString(R.string.title))) {
                                    val title = response.getString(getString(R.string.title))
                                    if (title.contains(getString(R.string.title_thank_you))) {
                                        AnalyticsTracker.log(analyticsPrefix + "title_thank_you")
                                        paymentSuccess = true
                                    } else if (title.contains(
                                            getString(R.string.tag_payment_failure)
                                        )
                                    ) {
                                        AnalyticsTracker.log(analyticsPrefix + "title_payment_failure")
                                        paymentSuccess = false
                                    }
                                } else {
                                    paymentSuccess = true
                                }

                                if (paymentSuccess) {
                                    // The order number is kept only when its key is present;
                                    // otherwise the earlier value stays for the order number
                                    // label.
                                    if (response.has(getString(R.string.order_id))) {
                                        orderNumber = response
                                            .getString(getString(R.string.order_id))
                                    }
                                    // loadPaymentModel throws when no payment model came in the
                                    // arguments. The catch below then ends this branch, so no
                                    // events are sent and the cart is not cleared.
                                    val paymentModel = loadPaymentModel()
                                    // Send purchase analytics data
                                    Log.d(
                                        "##_task_completed",
                                        paymentModel.getName() + "," + paymentModel.getId()
                                    )
                                    // Sends the success event with the line item bundles, which
                                    // are null when the new checkout has no items.
                                    eventLogger.sendPaymentSuccessAnalytics(
                                        fragmentActivity.applicationContext,
                                        response,
                                        paymentModel,
                                        getString(R.string.action_payment_success),
                                        getLineItemBundles()
                                    )

                                    // The second event differs only in its action string. The
                                    // saved payment model is cleared only after both events have
                                    // read it.
                                    eventLogger.sendPaymentSuccessAnalytics(
                                        fragmentActivity.applicationContext,
                                        response,
                                        paymentModel,
                                        getString(R.string.payment_success_order_id),
                                        getLineItemBundles()
                                    )

                                    // clear payment model
                                    clearPaymentModel()

                                    val applicationContext = fragmentActivity.applicationContext
                                    // The cart and checkout are cleared on an io thread, delivering
                                    // on the main thread. All results are ignored, and the subscription
                                    // is not added to disposables.
                                    CartClearer(applicationContext, isFromBuyNow)
                                        .observeClear()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(object : Observer<ConfigModel> {
                                            override fun onSubscribe(d: Disposable) {}
                                            override fun onNext(configModel: ConfigModel) {}
                                            override fun onError(e: Throwable) {}
                                            override fun onComplete() {}
                                        })
                                }
                            } catch (e: Exception) {
                            }
                        }
                        // Runs after the JSON handling, including for non-JSON responses, so any
                        // case that leaves paymentSuccess false here sends the failure event with
                        // the amount from the arguments.
                        if (!paymentSuccess) {
                            eventLogger.sendPaymentFailAnalytics(
                                fragmentActivity.applicationContext,
                                paymentAmount.toString(),
                                paymentModel
                            )
                        }
                    }

                    // Only JSON failure responses are handled; others end with no status and no
                    // event.
                    override fun onTaskFailed(response: Any) {
                        if (response is JSONObject) {
                            // showPaymentStatus reads paymentSuccess, which here still holds
                            // whatever an earlier callback set.
                            showPaymentStatus()
                            webCheckout = true
                            eventLogger.sendPaymentFailAnalytics(
                                fragmentActivity.applicationContext,
                                paymentAmount.toString(),
                                paymentModel
                            )
                        }
                    }
                }).execute()
        } else {
            // Fetches the order by id using the shared executors and graph client; the last
            // argument is the checkout analytics tag.
            val orderDetailsRequest = OrderDetailsRequest(
                AppExecutors.getInstance(),
                SDKUtility.graphClient(),
                fragmentActivity,
                getString(R.string.tag_analytics_checkout)
            )

            // orderId is not empty in this branch, so the !! holds.
            orderDetailsRequest.fetchOrder(orderId!!, object : ApiCallbacks.ResponseCallback<Customer.Order> {
                override fun onResponse(order: Customer.Order?) {
                    try {
                        // A fetched order counts as success, whatever its contents.
                        paymentSuccess = true
                        // Builds a JSON object with the same title and order id keys that the
                        // ApiTask branch reads, plus the cart amount and message, so the analytics
                        // calls get a response of the same shape.
                        val jsonRes = JSONObject()
                        // A null order throws here, and the empty catch stops the success path
                        // without sending any event.
                        val orderDetails = order!!
                        orderNumber = orderDetails.orderNumber.toString()
                        jsonRes.put(getString(R.string.order_id), orderDetails.orderNumber)
                        jsonRes.put(
                            getString(R.string.tag_analytics_macro_cart_amount),
                            orderDetails.totalPrice.toFloat()
                        )
                        jsonRes.put(getString(R.string.message), getString(R.string.payment_success))
                        jsonRes.put(getString(R.string.title), getString(R.string.title_thank_you))

                        val paymentModel = loadPaymentModel()
                        Log.d("##_fetch_order", paymentModel.getName() + "," + paymentModel.getId())
                        //send Purchase Analytics
                        eventLogger.sendPaymentSuccessAnalytics(
                            fragmentActivity.applicationContext,
                            jsonRes,
                            paymentModel,
                            getString(R.string.action_payment_success),
                            getLineItemBundles()
                        )
                        eventLogger.sendPaymentSuccessAnalytics(
                            fragmentActivity.applicationContext,
                            jsonRes,
                            paymentModel,
                            getString(R.string.payment_success_order_id),
                            getLineItemBundles()
                        )

                        //clear payment model
                        clearPaymentModel()

                        val applicationContext = fragmentActivity.applicationContext
                        CartClearer(applicationContext, isFromBuyNow)
                            .observeClear()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(object : Observer<ConfigModel> {
                                override fun onSubscribe(d: Disposable) {}
                                override fun onNext(configModel: ConfigModel) {}
                                override fun onError(e: Throwable) {}
                                override fun onComplete() {}
                            })
                    } catch (e: Exception) {
                    }
                }

                // A failed fetch shows the status and sends the failure event; paymentSuccess is
                // not changed here.
                override fun onError(e: Throwable?) {
                    try {
                        showPaymentStatus()
                        webCheckout = true
                        eventLogger.sendPaymentFailAnalytics(
                            fragmentActivity.applicationContext,
                            paymentAmount.toString(),
                            paymentModel
                        )
                    } catch (e: Exception) {
                    }
                }
            })
        }
    }

    /**
     * Each tap on the arrow flips layoutOrderHistory between VISIBLE and GONE and swaps the label
     * and arrow icon to match; the starting state is whatever the layout declares.
     */
    private fun setupOrderHistoryToggle() {
        binding!!.ivOrderHistoryArrow.setOnClickListener {
            if (binding!!.layoutOrderHistory.visibility == View.VISIBLE) {
                binding!!.layoutOrderHistory.visibility = View.GONE
                binding!!.tvOrderHistoryToggle.text = requireContext().getString(R.string.show_oder_history)
                binding!!.ivOrderHistoryArrow.setImageResource(R.drawable.ic_path_arrow_dwn)
            } else {
                binding!!.tvOrderHistoryToggle.text = requireContext().getString(R.string.hide_oder_history)
                binding!!.ivOrderHistoryArrow.setImageResource(R.drawable.ic_patharr_up)
                binding!!.layoutOrderHistory.visibility = View.VISIBLE
            }
        }
    }

    /*********************************************************
     * FETCH AND DISPLAY CHECKOUT DETAILS *
     *********************************************************/

    /**
     * loads checkout information and display in view
     * */
    private fun loadCheckout() {
        // The ApiTask is built with the fragment context, with null where fetchOrder passes a
        // JSONObject and false where fetchOrder passes true. Its callbacks decide the outcome with
        // the same title rules and render the checkout on success.
        ApiTask(
            -1, null, context,
            null, false, "",
            object : TaskCallback {
                override fun onTaskCompleted(response: Any) {
                    try {
                        // An empty response string counts as success without any field being read.
                        if (response.toString().length > 0) {
                            // Marks the checkout as completed in the shared AppConfig and plays
                            // the confirm haptic before the response is parsed.
                            AppConfig.isCheckoutCompleted = true
                            performHaptic(view, HapticFeedbackConstants.CONFIRM)

                            // A response that is not a JSONObject throws here; the catch prints
                            // the error and nothing is rendered.
                            val orderDetails = response as JSONObject
                            // Same substring rules as in fetchOrder; a title matching neither
                            // string leaves paymentSuccess as it was set earlier.
                            if (orderDetails.has(getString(R.string.title))) {
                                val title = orderDetails.getString(getString(R.string.title))
                                if (title.contains(getString(R.string.title_thank_you))) {
                                    paymentSuccess = true
                                } else if (title.contains(getString(R.string.tag_payment_failure))) {
                                    paymentSuccess = false
                                }
                                if (orderDetails.has(getString(R.string.order_id))) {
                                    orderNumber =
                                        orderDetails.getString(getString(R.string.order_id))
                                }
                                // The order id is taken from the new checkout; while it has none
                                // (or the cart clearing has just forgotten it), the id from the
                                // arguments stays.
                                orderId =
                                    sdkUtility!!.checkoutNew?.order?.orderId?.toString() ?: orderId
                                // reportPaymentSuccess runs for any response that has a title,
                                // after the order number and id have been updated.
                                reportPaymentSuccess(orderDetails)
                            } else {
                                paymentSuccess = true
                            }
                        } else {
                            paymentSuccess = true
                        }
                        // The new checkout is preferred over the old one; both come from
                        // SDKUtility.
                        if (paymentSuccess) {
                            val checkoutObj =
                                if (sdkUtility!!.checkoutNew != null) {
                                    sdkUtility!!.checkoutNew
                                } else {
                                    sdkUtility!!.checkoutOld
                                }
                            binding!!.layoutOrderItems.visibility = View.VISIBLE
                            showCheckoutDetails(checkoutObj)
                            // Only the first line item is used. With an empty item list this
                            // throws after showCheckoutDetails has already run, and the catch
                            // prints the error.
                            var productId = checkoutObj.checkoutLineItems[0].productId
                            if (productId.contains("gid://shopify/Product/"))
                                productId = productId.replace("gid://shopify/Product/", "")
                            // Loads recommended products for that product into
                            // layoutRecommendedProducts; its subscriptions go into disposables.
                            CheckoutCompleteView(
                                requireContext(),
                                "checkout_complete_page",
                                settings, binding!!.layoutRecommendedProducts!!, layoutInflater,
                                productId, disposables!!
                            ).load()
                        } else {
                            // Reached when the title contained the failure string or otherwise
                            // left paymentSuccess false.
                            eventLogger.sendPaymentFailAnalytics(
                                fragmentActivity.applicationContext,
                                paymentAmount.toString(),
                                paymentModel
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Only JSON failures are handled, as in fetchOrder.
                override fun onTaskFailed(response: Any) {
                    if (response is JSONObject) {
                        showPaymentStatus()
                        webCheckout = true
                        // The reject haptic is the counterpart of the confirm haptic played on
                        // success.
                        performHaptic(view, HapticFeedbackConstants.REJECT)
                        eventLogger.sendPaymentFailAnalytics(
                            fragmentActivity.applicationContext,
                            paymentAmount.toString(),
                            paymentModel
                        )
                        // For the one payment option id checked here, the checkout details are
                        // still rendered after a failure, with the same preference for the new
                        // checkout as on the success path.
                        if (paymentModel?.getId() == "amazon_payments") {
                            val checkoutObj =
                                if (sdkUtility!!.checkoutNew != null) {
                                    sdkUtility!!.checkoutNew
                                } else {
                                    sdkUtility!!.checkoutOld
                                }
                            binding!!.layoutOrderItems.visibility = View.VISIBLE
                            showCheckoutDetails(checkoutObj)
                        }
                    }
                }
            }).execute()
    }

    /**
     * Loads the order by id and opens its details screen
     */
    private fun openOrderDetails() {
        // A null id or the literal text "null" is replaced by the new checkout's order id when it
        // has a non-empty one, and otherwise by SDKUtility's orderId.
        if (orderId == null || orderId.equals("null")) {
            orderId = if (sdkUtility!!.checkoutNew != null
                && sdkUtility!!.checkoutNew.order != null
                && sdkUtility!!.checkoutNew.order.orderId != null
                && sdkUtility!!.checkoutNew.order.orderId.toString().length > 0
            ) {
                sdkUtility!!.checkoutNew.order.orderId.toString()
            } else {
                sdkUtility!!.orderId
            }
        }
        val orderDetailsRequest = OrderDetailsRequest(
            AppExecutors.getInstance(),
            SDKUtility.graphClient(),
            fragmentActivity,
            getString(R.string.tag_analytics_checkout)
        )
        // orderId!! throws when both fallbacks left the id null.
        orderDetailsRequest.fetchOrder(orderId!!, object : ApiCallbacks.ResponseCallback<Customer.Order> {
            override fun onResponse(order: Customer.Order) {
                try {
                    paymentSuccess = true
                    orderItem = order
                    orderNumber = order.orderNumber.toString()
                    if (orderItem != null) {
                        // The target activity is named by a string, so it is resolved only at run
                        // time; any failure to start it lands in the catch and is printed.
                        val intent = Intent().setClassName(fragmentActivity, "lansaza.android.app.activities.MyOrdersDetailsActivity")
                        // The whole order goes into the extra, together with the name of the
                        // screen the request came from.
                        intent.putExtra("extra_details", orderItem)
                        intent.putExtra(
                            "source_screen",
                            requireContext().getString(R.string.order_confirmation_screen)
                        )
                        startActivity(intent)
                        fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A fetch error is handled like a payment failure: the status is forwarded, the flag
            // is set and the failure event is sent.
            override fun onError(e: Throwable?) {
                try {
                    showPaymentStatus()
                    webCheckout = true
                    eventLogger.sendPaymentFailAnalytics(
                        fragmentActivity.applicationContext,
                        paymentAmount.toString(),
                        paymentModel
                    )
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * Sends the two success events for an ApiTask response that has a title. It then clears the
     * saved payment model and clears the cart and checkout, just as fetchOrder does.
     */
    private fun reportPaymentSuccess(orderDetails: JSONObject) {
        // Unlike fetchOrder, this method has no try block of its own. A missing payment model
        // throws out to loadCheckout's catch, which prints the error and skips rendering.
        val paymentModel = loadPaymentModel()
        eventLogger.sendPaymentSuccessAnalytics(
            fragmentActivity.applicationContext,
            orderDetails,
            paymentModel,
            getString(R.string.action_payment_success),
            getLineItemBundles()
        )

        eventLogger.sendPaymentSuccessAnalytics(
            fragmentActivity.applicationContext,
            orderDetails,
            paymentModel,
            getString(R.string.payment_success_order_id),
            getLineItemBundles()
        )

        //clear payment model
        clearPaymentModel()

        val applicationContext = fragmentActivity.applicationContext
        CartClearer(applicationContext, isFromBuyNow)
            .observeClear()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ConfigModel> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(configModel: ConfigModel) {}
                override fun onError(e: Throwable) {}
                override fun onComplete() {}
            })
    }

    /**
     * Returns the payment model, updated with the name and id saved at checkout
     */
    private fun loadPaymentModel(): PaymentOptionsModel {
        // The saved model's JSON is read from prefs. An empty string means nothing was saved, and
        // then the model from the arguments is returned unchanged.
        val savedPaymentModel = prefs.getString("checkout_payment_model", "")
        if (!TextUtils.isEmpty(savedPaymentModel)) {
            try {
                // Only name and id are copied, each only when present; malformed JSON is ignored
                // and the model keeps the values it had.
                val jsonObject = JSONObject(savedPaymentModel)
                if (jsonObject.has("name")) {
                    paymentModel!!.name = jsonObject.getString("name")
                }
                if (jsonObject.has("id")) {
                    paymentModel!!.id = jsonObject.getString("id")
                }
            } catch (e: Exception) {
            }
        }
        // Throws when no payment model came in the arguments, whether or not a saved model exists.
        return paymentModel!!
    }

    /**
     * clear PAYMENT MODEL
     */
    private fun clearPaymentModel() {
        // Stores an empty string, which loadPaymentModel treats as nothing saved.
        prefs.putString("checkout_payment_model", "")
    }

    /**
     * Shows the items, prices, payment, shipping and addresses of the checkout
     */
    fun showCheckoutDetails(cObj: Checkout) {
        // Every shown caller runs this from a loadCheckout callback. Later blocks overwrite
        // earlier values of tvTotal, tvCartTotal and tvPaidAmount, so the order of the blocks
        // decides what the user sees.
        binding!!.layoutOrderItems.visibility = View.VISIBLE
        // Horizontal list; a new layout manager and a new adapter are set on every call.
        binding!!.rvOrderItems.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The cast expects the line items to be held in an ArrayList; the adapter shows prices in
        // the checkout currency.
        val lineItemAdapter = LineItemAdapter(
            cObj.checkoutLineItems as ArrayList<LineItem>,
            requireContext(),
            cObj.currency
        )
        binding!!.rvOrderItems.adapter = lineItemAdapter
        // Replaced further down by the formatted subtotal.
        binding!!.tvCartTotal.text = cObj.currency + cObj.totalPrice
        val utility = Utility.getInstance(context)
        var subtotalPrice: BigDecimal = cObj.subtotalPrice
        // sum of the discounts allocated to the single line items
        val lineItemsDiscount = cObj.checkoutLineItems.sumOf {
            it.discounts.sumOf { discountAllocations ->
                discountAllocations?.amount?.toBigDecimal() ?: BigDecimal.ZERO
            }
        }
        // Line item discounts are added back onto the checkout subtotal, so a subtotal of 90 with
        // 10 in line discounts shows 100.
        if (lineItemsDiscount > BigDecimal.ZERO) {
            subtotalPrice += lineItemsDiscount
        }
        binding!!.tvSubtotal.text = settings.getMoneyFormat(subtotalPrice.toString())

        // The discount row uses the first usable source: the local discount, then the discount
        // from web, then the companion discountAllocations, then the line item discount sum. With
        // none of them, the row is hidden.
        if (sdkUtility!!.localDiscount != null
            && sdkUtility!!.localDiscount.amount != null
            && sdkUtility!!.localDiscount.amount.length > 0
        ) {
            try {
                // An amount at or below zero hides the row. Text that does not parse as a number
                // falls to the catch, which shows the discount from web instead.
                if (sdkUtility!!.localDiscount.amount.toDouble() > 0.0) {
                    binding!!.tvDiscount?.text =
                        "-" + settings.getMoneyFormat("" + sdkUtility!!.localDiscount.amount)
                } else {
                    binding!!.layoutDiscount.visibility = View.GONE
                }
            } catch (e: Exception) {
                binding!!.tvDiscount!!.text =
                    "-" + settings.getMoneyFormat("" + sdkUtility!!.discounfFromWeb.amount)
                settings.getMoneyFormat("" + sdkUtility!!.localDiscount.amount)
            }
        } else if (sdkUtility!!.discounfFromWeb != null
            && sdkUtility!!.discounfFromWeb.amount != null
            && sdkUtility!!.discounfFromWeb.amount.length > 0
        ) {
            try {
                if (sdkUtility!!.discounfFromWeb.amount.toDouble() > 0.0) {
                    binding!!.tvDiscount!!.text =
                        "-" + settings.getMoneyFormat("" + sdkUtility!!.discounfFromWeb.amount)
                } else {
                    binding!!.layoutDiscount.visibility = View.GONE
                }
            } catch (e: Exception) {
                binding!!.tvDiscount!!.text =
                    "-" + settings.getMoneyFormat("" + sdkUtility!!.discounfFromWeb.amount)
            }
        } else if (discountAllocations.isNotEmpty()) {
            // Sums the allocations as doubles, for example 5 and 2.5 give 7.5.
            var totalDiscount = 0.0
            for (i in 0 until discountAllocations.size) {
                totalDiscount += discountAllocations[i].amount.toFloat()
            }
            if (totalDiscount > 0.0) {
                binding?.tvDiscount?.text = "-" + settings.getMoneyFormat(totalDiscount.toString())
            } else {
                binding!!.layoutDiscount.visibility = View.GONE
            }
        } else if (lineItemsDiscount > BigDecimal.ZERO) {
            binding?.tvDiscount?.text =
                "-" + settings.getMoneyFormat(lineItemsDiscount.toDouble().toString())
        } else {
            binding!!.layoutDiscount.visibility = View.GONE
        }

        // Starting total; the web discount, gift card and shipping blocks below may replace it.
        binding!!.tvTotal.text = settings.getMoneyFormat(cObj.totalPrice.toString())
        prefs.getBoolean(getString(ecommerce.plobalapps.shopify.R.string.tag_isNativeCheckout), false)

        // paydiff starts as SDKUtility's subtotal and is the base for every recomputed total
        // below. Subtotal text that is not a number throws out of this method.
        var paydiff = sdkUtility!!.subtotalprice.toDouble()
        var webDiscount: Discount? = null
        var paidAmount = ""
        // With a discount from web, tax is added only when neither the discount nor SDKUtility
        // reports tax as included; for example, subtotal 50 and tax 5 give 55. The result also
        // fills paidAmount, which the card section checks.
        if (sdkUtility!!.discounfFromWeb != null) {
            try {
                webDiscount = sdkUtility!!.discounfFromWeb
                webDiscount?.let {
                    paydiff = if (!it.isTaxIncluded) {
                        if (!sdkUtility!!.taxIncluded) {
                            sdkUtility!!.totalTax.toDouble() + sdkUtility!!.subtotalprice.toDouble()
                        } else {
                            sdkUtility!!.subtotalprice.toDouble()
                        }
                    } else {
                        sdkUtility!!.subtotalprice.toDouble()
                    }
                    paidAmount = settings!!.getMoneyFormat(paydiff.toString())
                    binding!!.tvTotal.text = paidAmount
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (sdkUtility!!.subtotalprice != "0") {
            paydiff = if (!sdkUtility!!.taxIncluded) {
                sdkUtility!!.totalTax.toDouble() + sdkUtility!!.subtotalprice.toDouble()
            } else {
                sdkUtility!!.subtotalprice.toDouble()
            }
        }

        // Both labels show the checkout subtotal without the line item discounts added above.
        binding!!.tvCartTotal.text = settings.getMoneyFormat(cObj.subtotalPrice.toString())
        binding!!.tvItemsSubtotal.text = settings.getMoneyFormat(cObj.subtotalPrice.toString())
        // When checkout prices exclude tax, the tax row depends on taxPrice.toInt(), which
        // truncates, so a tax of 0.50 hides the row.
        if (!cObj.taxesIncluded) {
            if (cObj.taxPrice.toInt() > 0) {
                binding!!.layoutTax.visibility = View.VISIBLE
                binding!!.tvTax.text = settings.getMoneyFormat("" + cObj.taxPrice)
            } else {
                binding!!.layoutTax.visibility = View.GONE
            }
            try {
                // With a web discount, a positive SDKUtility totalTax replaces the checkout tax
                // shown in the row.
                if (sdkUtility!!.discounfFromWeb != null) {
                    webDiscount?.let {
                        if (sdkUtility!!.totalTax.toFloat() > 0.0) {
                            binding!!.layoutTax.visibility = View.VISIBLE
                            binding!!.tvTax.text = settings.getMoneyFormat("" + sdkUtility!!.totalTax)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // When checkout prices include tax, the row shows SDKUtility's totalTax only if
            // SDKUtility also reports tax as included and the tax is positive.
            val taxIncluded: Boolean = sdkUtility!!.taxIncluded
            if (taxIncluded) {
                if (sdkUtility!!.totalTax.toFloat() > 0.0) {
                    binding!!.layoutTax.visibility = View.VISIBLE
                    binding!!.tvTax.text = settings.getMoneyFormat("" + sdkUtility!!.totalTax)
                } else {
                    binding!!.layoutTax.visibility = View.GONE
                }
            } else {
                binding!!.layoutTax.visibility = View.GONE
            }
        }

        // The card label comes from the card text in the arguments, or else from SDKUtility's
        // cardEnd; with neither, all payment rows are hidden.
        if (cardNo.length > 0) {
            // A value of exactly "1" gets a fixed prefix before formatting.
            if (cardNo == "1") {
                cardNo = "111111111111111" + cardNo
            }
            binding!!.tvCardEnding.text =
                getString(R.string.txt_ending_with) + " " + settings.cardStringStarts(cardNo)
            // paidAmount is non-empty only after the web discount block. In that case the paid row
            // shows paydiff plus a positive shipping rate, and keeps its layout text when there is
            // no positive rate. Otherwise the paid row shows the checkout total with a minus sign.
            if (paidAmount.length > 0) {
                if (sdkUtility!!.shippingRate != null && sdkUtility!!.shippingRate.toDouble() > 0.0) {
                    val totalPaid = paydiff + sdkUtility!!.shippingRate.toDouble()
                    binding!!.tvPaidAmount.text = settings!!.getMoneyFormat(totalPaid.toString())
                }
            } else {
                binding!!.tvPaidAmount.text = "-" + settings.getMoneyFormat(cObj.totalPrice.toString())
            }
        } else if (sdkUtility!!.cardEnd != null && sdkUtility!!.cardEnd.length > 0) {
            val cardEnd = sdkUtility!!.cardEnd
            // The cardEnd value is placed after a fixed prefix, with "1" replaced by "1111", and
            // the result is then formatted by cardStringStarts.
            cardNo = "fdfdfdfdfdfd" + (if (cardEnd == "1") "1111" else cardEnd)
            cardNo = settings.cardStringStarts(cardNo)
            binding!!.tvCardEnding.text = getString(R.string.txt_ending_with) + " " + cardNo
            if (paidAmount.length > 0) {
                if (sdkUtility!!.shippingRate != null && sdkUtility!!.shippingRate.toDouble() > 0.0) {
                    val totalPaid = paydiff + sdkUtility!!.shippingRate.toDouble()
                    binding!!.tvPaidAmount.text = settings!!.getMoneyFormat(totalPaid.toString())
                }
            } else {
                binding!!.tvPaidAmount.text = "-" + settings.getMoneyFormat("" + cObj.totalPrice)
            }
        } else {
            binding!!.tvPaymentMethodLabel.visibility = View.GONE
            binding!!.tvCardEnding.visibility = View.GONE
            binding!!.paymentSeparator.visibility = View.GONE
            binding!!.tvPaidAmount.visibility = View.GONE
        }

        // Gift card rows come from the companion giftCards list, and each amount_used is
        // subtracted from the checkout total, so 100 minus 30 shows 70. This branch runs when the
        // checkout reports applied gift cards and loops over their count; the next branch uses
        // only the companion list.
        if (cObj.appliedGiftCards.size > 0) {
            var totalPrice: BigDecimal = cObj.totalPrice
            if (giftCards.size > 0) {
                for (i in 0 until cObj.appliedGiftCards.size) {
                    val view = layoutInflater.inflate(R.layout.layout_gift_card, null)
                    binding!!.layoutGiftCards.addView(view)
                    val amountUsed = giftCards[i].amount_used
                    totalPrice -= BigDecimal(amountUsed)
                    view.findViewById<TextView>(R.id.tvGiftCardAmount).text =
                        "-" + settings.getMoneyFormat(giftCards[i].amount_used.toString())
                }
            }
            binding!!.tvTotal.text = settings.getMoneyFormat(totalPrice.toString())
            // A positive shipping rate also sets the paid row to paydiff plus shipping, shown with
            // a minus sign.
            if (sdkUtility!!.shippingRate != null && sdkUtility!!.shippingRate.toDouble() > 0.0) {
                val totalPaid = paydiff + sdkUtility!!.shippingRate.toDouble()
                binding!!.tvPaidAmount.text = "-" + settings!!.getMoneyFormat(totalPaid.toString())
            }
        } else if (giftCards.size > 0) {
            var totalPrice: BigDecimal = cObj.totalPrice
            for (i in 0 until giftCards.size) {
                val view = layoutInflater.inflate(R.layout.layout_gift_card, null)
                binding!!.layoutGiftCards.addView(view)
                val amountUsed = giftCards[i].amount_used
                totalPrice -= BigDecimal(amountUsed)
                view.findViewById<TextView>(R.id.tvGiftCardAmount).text =
                    "-" + settings.getMoneyFormat(giftCards[i].amount_used.toString())
            }
            binding!!.tvTotal.text = settings.getMoneyFormat(totalPrice.toString())
            if (sdkUtility!!.shippingRate != null && sdkUtility!!.shippingRate.toDouble() > 0.0) {
                val totalPaid = paydiff + sdkUtility!!.shippingRate.toDouble()
                binding!!.tvPaidAmount.text = "-" + settings!!.getMoneyFormat(totalPaid.toString())
            }
        }

        // Without a shipping line on the checkout, SDKUtility's shippingRate is used, and a null
        // or empty rate hides the shipping rows.
        if (cObj.shippingLine == null) {
            if (sdkUtility!!.shippingRate != null && !sdkUtility!!.shippingRate.equals("")) {
                // Only the first shipping discount allocation is subtracted. The result is checked
                // with toInt(), so 10 - 9.5 = 0.5 counts as free.
                if (cObj.discountAllocationShipping != null && cObj.discountAllocationShipping.size > 0) {
                    binding!!.layoutShipping.visibility = View.VISIBLE
                    val amount = BigDecimal(sdkUtility!!.shippingRate) -
                            BigDecimal(cObj.discountAllocationShipping[0].amount)
                    if (amount.toInt() > 0) {
                        binding!!.tvShippingPrice.text = settings.getMoneyFormat("" + amount)
                        // With a web discount, the total becomes paydiff plus the discounted
                        // shipping.
                        webDiscount?.let {
                            val totalWithShipping = paydiff + amount.toString().toDouble()
                            val totalText = settings!!.getMoneyFormat(totalWithShipping.toString())
                            binding!!.tvTotal.text = totalText
                        }
                    } else {
                        // The free text stays unless both the subtotal and the rate are positive.
                        // Then the total is paydiff plus the rate, rounded to two decimals: 55 +
                        // 4.999 = 59.999, times 100 is 5999.9, rounded to 6000, giving 60.0. The
                        // rate is then shown in place of the free text.
                        var shippingText = getString(R.string.txt_free)
                        if (sdkUtility!!.subtotalprice.toFloat() > 0.0f) {
                            if (sdkUtility!!.shippingRate != null && sdkUtility!!.shippingRate.toDouble() > 0.0) {
                                val roundedTotal =
                                    (((paydiff + sdkUtility!!.shippingRate.toDouble()) * 100.0).roundToInt() / 100.0).toString()
                                binding!!.tvTotal.text = settings!!.getMoneyFormat(roundedTotal)
                                shippingText = settings!!.getMoneyFormat(sdkUtility!!.shippingRate)
                            }
                        }
                        binding!!.tvShippingPrice.text = shippingText
                    }
                } else {
                    // Without a shipping discount, a positive rate is shown as it is and added to
                    // paydiff for the total. When there is also no web discount, the subtotal text
                    // and a positive tax text are reset to SDKUtility's values.
                    if (sdkUtility!!.subtotalprice.toFloat() > 0.0f
                        && sdkUtility!!.shippingRate != null
                        && sdkUtility!!.shippingRate.toDouble() > 0.0
                    ) {
                        binding!!.tvShippingPrice.text =
                            settings.getMoneyFormat(sdkUtility!!.shippingRate.toString())
                        if (webDiscount != null
                            || (sdkUtility!!.shippingRate != null && sdkUtility!!.shippingRate.toDouble() > 0.0)
                        ) {
                            val totalWithShipping = paydiff + sdkUtility!!.shippingRate.toDouble()
                            val totalText = settings!!.getMoneyFormat(totalWithShipping.toString())
                            binding!!.tvTotal.text = totalText
                            if (webDiscount == null) {
                                binding!!.tvSubtotal.text =
                                    settings.getMoneyFormat(sdkUtility!!.subtotalprice?.toString())
                                if (sdkUtility!!.totalTax != null && sdkUtility!!.totalTax.toFloat() > 0.0f) {
                                    binding!!.tvTax.text = settings.getMoneyFormat("" + sdkUtility!!.totalTax)
                                }
                            }
                        }
                    } else {
                        // Same free-or-rounded-total rule as above.
                        var shippingText = getString(R.string.txt_free)
                        if (sdkUtility!!.subtotalprice.toFloat() > 0.0f) {
                            if (sdkUtility!!.shippingRate != null && sdkUtility!!.shippingRate.toDouble() > 0.0) {
                                val roundedTotal =
                                    (((paydiff + sdkUtility!!.shippingRate.toDouble()) * 100.0).roundToInt() / 100.0).toString()
                                binding!!.tvTotal.text = settings!!.getMoneyFormat(roundedTotal)
                                shippingText = settings!!.getMoneyFormat(sdkUtility!!.shippingRate)
                            }
                        }
                        binding!!.tvShippingPrice.text = shippingText
                    }
                }
                // The method label appears only when SDKUtility's shipping method has non-empty
                // text; otherwise it stays as laid out.
                if (sdkUtility!!.shippingMethod.toString().length > 0) {
                    binding!!.tvShippingMethodLabel.visibility = View.VISIBLE
                    binding!!.tvShippingMethod.visibility = View.VISIBLE
                    binding!!.tvShippingMethod.text = sdkUtility!!.shippingMethod.toString()
                }
            } else {
                binding!!.layoutShipping.visibility = View.GONE
                binding!!.tvShippingMethodLabel.visibility = View.GONE
                binding!!.tvShippingMethod.visibility = View.GONE
            }
        } else {
            // With a shipping line, its title names the method and its price replaces SDKUtility's
            // rate, except in the free branches, which still read SDKUtility's rate.
            binding!!.layoutShipping.visibility = View.VISIBLE
            if (cObj.shippingLine!!.title.length > 0) {
                binding!!.tvShippingMethodLabel.visibility = View.VISIBLE
                binding!!.tvShippingMethod.visibility = View.VISIBLE
                binding!!.tvShippingMethod.text = cObj.shippingLine!!.title
            } else {
                binding!!.tvShippingMethodLabel.visibility = View.GONE
                binding!!.tvShippingMethod.visibility = View.GONE
            }
            // The discounted price subtracts the first allocation and uses the same toInt() check
            // as above.
            if (cObj.discountAllocationShipping != null && cObj.discountAllocationShipping.size > 0) {
                val amount = cObj.shippingLine!!.price -
                        BigDecimal(cObj.discountAllocationShipping[0].amount)
                if (amount.toInt() > 0) {
                    binding!!.tvShippingPrice.text = settings.getMoneyFormat("" + amount)
                    webDiscount?.let {
                        val totalWithShipping = paydiff + amount.toString().toDouble()
                        val totalText = settings!!.getMoneyFormat(totalWithShipping.toString())
                        binding!!.tvTotal.text = totalText
                    }
                } else {
                    var shippingText = getString(R.string.txt_free)
                    if (sdkUtility!!.subtotalprice.toFloat() > 0.0f) {
                        if (sdkUtility!!.shippingRate != null && sdkUtility!!.shippingRate.toDouble() > 0.0) {
                            val roundedTotal =
                                (((paydiff + sdkUtility!!.shippingRate.toDouble()) * 100.0).roundToInt() / 100.0).toString()
                            binding!!.tvTotal.text = settings!!.getMoneyFormat(roundedTotal)
                            shippingText = settings!!.getMoneyFormat(sdkUtility!!.shippingRate)
                        }
                    }
                    binding!!.tvShippingPrice.text = shippingText
                }
            } else {
                // toInt() truncates, so a price of 0.99 takes the free branch.
                if (cObj.shippingLine!!.price.toInt() > 0) {
                    val shippingPrice = cObj.shippingLine!!.price.toString()
                    binding!!.tvShippingPrice.text = settings.getMoneyFormat("" + shippingPrice)
                    webDiscount?.let {
                        val totalWithShipping = paydiff + shippingPrice.toDouble()
                        val totalText = settings!!.getMoneyFormat(totalWithShipping.toString())
                        binding!!.tvTotal.text = totalText
                    }
                } else {
                    var shippingText = getString(R.string.txt_free)
                    if (sdkUtility!!.subtotalprice.toFloat() > 0.0f) {
                        if (sdkUtility!!.shippingRate != null && sdkUtility!!.shippingRate.toDouble() > 0.0) {
                            val roundedTotal =
                                (((paydiff + sdkUtility!!.shippingRate.toDouble()) * 100.0).roundToInt() / 100.0).toString()
                            binding!!.tvTotal.text = settings!!.getMoneyFormat(roundedTotal)
                            shippingText = settings!!.getMoneyFormat(sdkUtility!!.shippingRate)
                        }
                    }
                    binding!!.tvShippingPrice.text = shippingText
                }
            }
        }

        // The order number label uses the checkout's order first, then SDKUtility's orderName,
        // then the orderNumber field; with none of them it keeps its layout text.
        if (cObj.order != null && cObj.order.orderNumber != null) {
            binding!!.tvOrderNumber.text =
                getString(R.string.txt_order_number) + " " + cObj.order.orderNumber
        } else if (sdkUtility!!.orderName != null) {
            binding!!.tvOrderNumber.text =
                getString(R.string.txt_order_number) + " " + sdkUtility!!.orderName
        } else if (!orderNumber.isNullOrEmpty()) {
            binding!!.tvOrderNumber.text = getString(R.string.txt_order_number) + " " + orderNumber
        }

        // The email section uses the guest email from the arguments first, then a logged-in
        // customer, then SDKUtility's guest email.
        if (!TextUtils.isEmpty(guestEmail)) {
            binding!!.tvEmail.text = guestEmail
            binding!!.btnViewOrder.visibility = View.GONE
            showGuestDetails()
        } else if (utility.IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
            binding!!.tvEmail.text = SDKUtility.getCustomer().email
            // The names come from getFirstName and getLastName, each trimmed and joined with
            // spaces and followed by an exclamation mark.
            binding!!.tvThankYou.text = getString(R.string.title_thank_you) + " " +
                    getFirstName(cObj, utility.IsUserLoggedIn(), SDKUtility.getCustomer()).trim() + " " +
                    getLastName(cObj, utility.IsUserLoggedIn(), SDKUtility.getCustomer()).trim() + "!"
        } else {
            showGuestDetails()
            // SDKUtility's guest email is shown once and then set to an empty string, so a later
            // call finds none.
            if (sdkUtility!!.guestEmail != null && !sdkUtility!!.guestEmail.equals("")) {
                binding!!.tvEmail.text = sdkUtility!!.guestEmail
                sdkUtility!!.setGuestEmail("")
                binding!!.btnViewOrder.visibility = View.GONE
            }
        }

        // Runs after showGuestDetails in the guest branches and sets the shipping address text
        // again from its own source order.
        showShippingAddress(cObj)

        // Uses the billing address from the arguments, with missing fields as empty strings, then
        // SDKUtility's; with neither, both billing views are hidden.
        if (billingAddress != null) {
            binding!!.tvBillingAddress.text = formatAddress(
                billingAddress?.first_name ?: "",
                billingAddress?.last_name ?: "",
                billingAddress?.address1 ?: "",
                billingAddress?.address2 ?: "",
                billingAddress?.city ?: "",
                billingAddress?.state ?: "",
                billingAddress?.country ?: "",
                billingAddress?.pincode ?: "",
                billingAddress?.mobile ?: ""
            )
        } else if (sdkUtility?.billingAddress != null) {
            binding!!.tvBillingAddress.text = formatAddress(
                sdkUtility!!.billingAddress.firstName,
                sdkUtility!!.billingAddress.lastName,
                sdkUtility!!.billingAddress.address1,
                sdkUtility!!.billingAddress.address2 ?: "",
                sdkUtility!!.billingAddress.city,
                sdkUtility!!.billingAddress.province,
                sdkUtility!!.billingAddress.country,
                sdkUtility!!.billingAddress.zip,
                sdkUtility!!.billingAddress.phone ?: ""
            )
        } else {
            binding!!.tvBillingAddressLabel.visibility = View.GONE
            binding!!.tvBillingAddress.visibility = View.GONE
        }
    }

    /**
     * Shows the thank you message with the shipping name and the shipping address
     */
    private fun showGuestDetails() {
        // The thank-you line uses the old checkout's shipping name and skips null, empty and
        // "null" names. Without that address the line has no name and the shipping block is hidden
        // until a source below shows it again.
        if (sdkUtility!!.checkoutOld?.shippingAddress != null) {
            binding!!.layoutShippingAddress.visibility = View.VISIBLE
            val name = StringBuilder()
            if (sdkUtility!!.checkoutOld.shippingAddress.firstName != null
                && sdkUtility!!.checkoutOld.shippingAddress.firstName.length > 0
                && sdkUtility!!.checkoutOld.shippingAddress.firstName != "null"
            ) {
                // The first name is trimmed and followed by a space; the last name is appended as
                // it is.
                name.append("${sdkUtility!!.checkoutOld.shippingAddress.firstName.trim()} ")
            }
            if (sdkUtility!!.checkoutOld.shippingAddress.lastName != null
                && sdkUtility!!.checkoutOld.shippingAddress.lastName.length > 0
                && sdkUtility!!.checkoutOld.shippingAddress.lastName != "null"
            ) {
                name.append(sdkUtility!!.checkoutOld.shippingAddress.lastName)
            }
            binding!!.tvThankYou.text = getString(R.string.title_thank_you) + " " + name + "!"
        } else {
            binding!!.tvThankYou.text = getString(R.string.title_thank_you) + "!"
            binding!!.layoutShippingAddress.visibility = View.GONE
        }
        // The shipping text comes from SDKUtility's address, or else from the new checkout's; with
        // neither, the text view keeps its previous content.
        if (sdkUtility!!.shippingAddress != null) {
            binding!!.layoutShippingAddress.visibility = View.VISIBLE
            binding!!.tvShippingAddress.text = formatAddress(
                sdkUtility!!.shippingAddress.firstName,
                sdkUtility!!.shippingAddress.lastName,
                sdkUtility!!.shippingAddress.address1,
                sdkUtility!!.shippingAddress.address2 ?: "",
                sdkUtility!!.shippingAddress.city,
                sdkUtility!!.shippingAddress.province ?: "",
                sdkUtility!!.shippingAddress.country,
                sdkUtility!!.shippingAddress.zip,
                sdkUtility!!.shippingAddress.phone ?: ""
            )
        } else {
            val checkoutNew = sdkUtility!!.checkoutNew
            if (checkoutNew?.shippingAddress != null) {
                binding!!.tvShippingAddress.text = formatAddress(
                    sdkUtility!!.checkoutNew?.shippingAddress?.firstName ?: "",
                    sdkUtility!!.checkoutNew.shippingAddress.lastName,
                    sdkUtility!!.checkoutNew.shippingAddress?.address1 ?: "",
                    sdkUtility!!.checkoutNew?.shippingAddress?.address2 ?: "",
                    sdkUtility!!.checkoutNew.shippingAddress.city,
                    sdkUtility!!.checkoutNew?.shippingAddress?.province ?: "",
                    sdkUtility!!.checkoutNew.shippingAddress.country,
                    sdkUtility!!.checkoutNew.shippingAddress.zip,
                    sdkUtility!!.checkoutNew?.shippingAddress?.phone ?: ""
                )
            }
        }
    }

    /**
     * Fills the shipping address from SDKUtility's address, then the checkout passed in, then the
     * old checkout, and hides the label and text when none of them exists.
     */
    private fun showShippingAddress(cObj: Checkout) {
        if (sdkUtility!!.shippingAddress != null) {
            binding!!.tvShippingAddress.text = formatAddress(
                sdkUtility!!.shippingAddress.firstName,
                sdkUtility!!.shippingAddress.lastName,
                sdkUtility!!.shippingAddress.address1,
                sdkUtility!!.shippingAddress.address2 ?: "",
                sdkUtility!!.shippingAddress.city,
                sdkUtility!!.shippingAddress.province ?: "",
                sdkUtility!!.shippingAddress.country,
                sdkUtility!!.shippingAddress.zip,
                sdkUtility!!.shippingAddress.phone ?: ""
            )
        } else if (cObj.shippingAddress != null) {
            binding!!.tvShippingAddress.text = formatAddress(
                cObj.shippingAddress.firstName,
                cObj.shippingAddress.lastName,
                cObj.shippingAddress.address1,
                cObj.shippingAddress.address2 ?: "",
                cObj.shippingAddress.city,
                cObj.shippingAddress.province ?: "",
                cObj.shippingAddress.country,
                cObj.shippingAddress.zip,
                cObj.shippingAddress.phone ?: ""
            )
        } else if (sdkUtility!!.checkoutOld != null && sdkUtility!!.checkoutOld.shippingAddress != null) {
            binding!!.tvShippingAddress.text = formatAddress(
                sdkUtility!!.checkoutOld.shippingAddress.firstName,
                sdkUtility!!.checkoutOld.shippingAddress.lastName,
                sdkUtility!!.checkoutOld.shippingAddress.address1,
                sdkUtility!!.checkoutOld.shippingAddress?.address2 ?: "",
                sdkUtility!!.checkoutOld.shippingAddress.city,
                sdkUtility!!.checkoutOld.shippingAddress.province ?: "",
                sdkUtility!!.checkoutOld.shippingAddress.country,
                sdkUtility!!.checkoutOld.shippingAddress.zip,
                sdkUtility!!.checkoutOld.shippingAddress.phone ?: ""
            )
        } else {
            binding!!.tvShippingAddressLabel.visibility = View.GONE
            binding!!.tvShippingAddress.visibility = View.GONE
        }
    }

    /**
     * Joins the address parts, skipping empty and "null" values
     */
    private fun formatAddress(
        firstName: String?,
        lastName: String?,
        address1: String?,
        address2: String?,
        city: String?,
        province: String?,
        country: String?,
        zip: String?,
        phone: String?
    ): String {
        // For first name F, last name L and address1 A, with every other part empty or "null", the
        // text is "F L" followed by A as returned by prefixComma.
        val shippingAddressText = StringBuilder()
        // Empty values and the literal "null" string are skipped. The first name carries its own
        // trailing space, and every later part goes through prefixComma.
        if (firstName != null && firstName.length > 0 && firstName != "null") {
            shippingAddressText.append(firstName + " ")
        }
        if (lastName != null && lastName.length > 0 && lastName != "null") {
            shippingAddressText.append(lastName)
        }
        if (address1 != null && address1.length > 0 && address1 != "null") {
            shippingAddressText.append(address1.prefixComma())
        }
        if (address2 != null && address2.length > 0 && address2 != "null") {
            shippingAddressText.append(address2.prefixComma())
        }
        if (city != null && city.length > 0 && city != "null") {
            shippingAddressText.append(city.prefixComma())
        }
        if (province != null && province.length > 0 && province != "null") {
            shippingAddressText.append(province.prefixComma())
        }
        if (country != null && country.length > 0 && country != "null") {
            shippingAddressText.append(country.prefixComma())
        }
        if (zip != null && zip.length > 0 && zip != "null") {
            shippingAddressText.append(zip.prefixComma())
        }
        if (phone != null && phone.length > 0 && phone != "null") {
            shippingAddressText.append(phone.prefixComma())
        }
        return shippingAddressText.toString()
    }

    /**
     * functions to handle button events
     * */
    private fun bindButtons() {

        // Continue shopping resets SDKUtility's subtotal to "0" and its shipping rate to null,
        // saves the local cart, finishes the activities of this task and opens the main menu
        // screen.
        binding!!.btnContinueShopping.setOnClickListener { view: View? ->
            performHaptic(view, HapticFeedbackConstants.CONTEXT_CLICK)
            // The local copy lets the smart cast reach the non-null calls.
            val sdkUtility = sdkUtility
            if (sdkUtility != null) {
                sdkUtility.setSubtotalprice("0")
                sdkUtility.setShippingRate(null)
            }
            CartItemHelper.saveLocalCart(LocalCart.getInstance())
            // finishAffinity closes this activity and those below it in the task before the menu
            // activity starts.
            fragmentActivity.finishAffinity()
            // Menu type "7", compared ignoring case, opens MainMenuTypeSeven; any other type, or
            // an empty one, opens MainMenuTypeThree.
            startActivity(
                if (!TextUtils.isEmpty(AppConfig.clientBasicInfo.getMenu_type()) && AppConfig.clientBasicInfo
                        .getMenu_type()
                        .equals("7", ignoreCase = true)
                ) {
                    Intent(fragmentActivity, MainMenuTypeSeven::class.java)
                } else {
                    Intent(fragmentActivity, MainMenuTypeThree::class.java)
                }
            )

            fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        }

        binding!!.btnContactUs.setOnClickListener { view: View? ->
            startActivity(Intent(activity, ContactUsActivity::class.java))

            requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        }

        binding!!.btnInstall.setOnClickListener { view: View -> onInstallButtonClicked(view) }

        // The order is fetched only when internetChecker reports a connection; otherwise a toast
        // asks the user to check the internet.
        binding!!.btnViewOrder.setOnClickListener { view: View? ->
            if (internetChecker.isConnected()) {
                performHaptic(view, HapticFeedbackConstants.CONTEXT_CLICK)
                openOrderDetails()
            } else {
                showCustomToast(getString(R.string.check_internet))
            }
        }
    }

    private fun onInstallButtonClicked(view: View) {

    }

    /**
     * Returns the customer's first name when logged in. Otherwise it returns the checkout's
     * shipping first name with a trailing space, or the old checkout's. At its one call site the
     * caller has just checked both the login and the customer, and it trims the result.
     */
    private fun getFirstName(cObj: Checkout, isLoggedIn: Boolean, customer: Customer): String {
        if (isLoggedIn && customer != null) {
            return customer.firstName
        }
        return if (cObj.shippingAddress?.firstName.isNullOrEmpty()) {
            sdkUtility!!.checkoutOld.shippingAddress?.firstName ?: ""
        } else {
            "${cObj.shippingAddress?.firstName} "
        }
    }

    /**
     * Same source order as getFirstName, without the trailing space.
     */
    private fun getLastName(cObj: Checkout, isLoggedIn: Boolean, customer: Customer): String {
        if (isLoggedIn && customer != null) {
            return customer.lastName
        }
        return if (cObj.shippingAddress?.lastName.isNullOrEmpty()) {
            sdkUtility!!.checkoutOld.shippingAddress?.lastName ?: ""
        } else {
            cObj.shippingAddress?.lastName ?: ""
        }
    }

    /**
     * Forwards the success or failure title to the host activity under the checkout_complete_page
     * action; the title is chosen from paymentSuccess at the moment of the call.
     */
    private fun showPaymentStatus() {
        var title = getString(R.string.action_payment_success)
        if (!paymentSuccess) {
            title = getString(R.string.action_payment_fail)
        }
        // fragmentCommunication is set in onCreateView, so this must not run before that.
        fragmentCommunication!!.onAction(
            "checkout_complete_page",
            title
        )
    }

    /**
     * get orderitem bundle details for analytics
     *
     * @return bundles of the checkout line items keyed by position, or null when there are none
     */
    private fun getLineItemBundles(): LinkedHashMap<Int, Bundle>? {
        // Builds one bundle per line item of the new checkout, keyed by position from 0. It
        // returns null when there is no new checkout, when there are no items, or when any step
        // throws.
        try {
            // Gets SDKUtility through the application context instead of using the field.
            val sdkUtility = SDKUtility.getInstance(fragmentActivity.applicationContext)
            val orderItemBundles = LinkedHashMap<Int, Bundle>()
            if (sdkUtility.checkoutNew != null && sdkUtility.checkoutNew.checkoutLineItems.size > 0) {
                val lineItems = sdkUtility.checkoutNew.checkoutLineItems
                for (count in 0 until lineItems.size) {
                    val lineItem = lineItems[count]
                    val bundle = Bundle()

                    var productId = lineItem.productId
                    if (productId.contains("gid://shopify/Product/"))
                        productId = productId.replace("gid://shopify/Product/", "")
                    bundle.putString(getString(R.string.tag_analytics_macro_product_id), productId)
                    bundle.putString(getString(R.string.tag_analytics_macro_product_title), lineItem.title)

                    bundle.putFloat(
                        getString(R.string.tag_analytics_macro_product_price),
                        lineItem.price.toFloat()
                    )

                    // Variant ids lose their global id prefix in the same way as product ids.
                    var variantId = lineItem.variantId

                    if (variantId.contains("gid://shopify/ProductVariant/"))
                        variantId = variantId.replace("gid://shopify/ProductVariant/", "")
                    bundle.putString(getString(R.string.tag_analytics_macro_variant_id), variantId)
                    bundle.putString(getString(R.string.tag_analytics_macro_variant_name), lineItem.variantTitle)

                    // The quantity is sent as text with ".0" appended, so 3 becomes "3.0".
                    bundle.putString(
                        getString(R.string.tag_analytics_macro_quantity),
                        lineItem.quantity.toString() + ".0"
                    )

                    // LinkedHashMap keeps the bundles in checkout order.
                    orderItemBundles[count] = bundle
                }
                return orderItemBundles
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Once the fragment is destroyed, the checkout state is cleared through SDKUtility's clear
     * methods and the companion lists are emptied.
     */
    override fun onDestroy() {
        super.onDestroy()
        clearCheckoutData()
    }

    /**
     * This method clears the saved data while existing from this screen
     */
    private fun clearCheckoutData() {
        // Skipped when onCreateView never set sdkUtility.
        sdkUtility?.clearCheckOut()
        sdkUtility?.clearWebCheckoutdata()
        try {
            giftCards.clear()
            discountAllocations.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * These lists are process-wide and shared by every instance. This class only reads them in
     * showCheckoutDetails and empties them in clearCheckoutData, so their contents are added
     * outside this class.
     */
    companion object {

        /**
         * the gift cards used for the order
         */
        var giftCards: ArrayList<GiftCard> = ArrayList()

        /**
         * the discount allocations of the order
         */
        val discountAllocations: ArrayList<Checkout.DiscountAllocation> = ArrayList()
    }
}
