package lansaza.android.app.cart

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.LiveData
import lansaza.android.app.R
import lansaza.android.app.common.CartHelper
import lansaza.android.app.databinding.CartLocalDeliveryBinding
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.databinding.IntegrationViewBinding
import lansaza.android.app.fragments.BaseAppFragment
import lansaza.android.app.fragments.CheckoutDialogFragment
import org.json.JSONObject
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.integrations.CartLocalDeliveryModel
import privaza.android.baselib.prefs.CartItemHelper
import privaza.android.ui.bindings.CheckItemBinding
import privaza.android.ui.bindings.InputFieldBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class CartFragment : BaseAppFragment(), View.OnClickListener, CartActionListener {

    private lateinit var shoppingCartPageViewModel: ShoppingCartViewModel
    private var orderAttributes: HashMap<String, String>? = HashMap()
    private var cartItems = ArrayList<ShoppingCartItem>()
    private var cartParams: HashMap<String, String>? = null
    private var cartJson: JSONObject? = null
    private var integrationsList: ArrayList<IntegrationsModel>? = null
    private var orderItems: ArrayList<OrderDetailsItemModel>? = null
    private lateinit var mCartItemListAdapter: ShoppingCartItemListAdapter
    private var localCart: LocalCart? = null
    private lateinit var fragmentCartBinding: FragmentCartBinding
    private var cartHelper: CartHelper? = null

    private var messenger: Messenger? = null
    private var flags: HashMap<String, Boolean>? = null
    private var paymentAmount = 0f
    private var bottomMessage: String = ""
    private var bottomMessageColor: String = ""
    private lateinit var cartLauncher: ActivityResultLauncher<Intent?>
    private lateinit var checkoutLauncher: ActivityResultLauncher<Intent?>

    private fun showDatePicker(
        selectedDate: String,
        cartLocalDeliveryBinding: CartLocalDeliveryBinding,
        cartLocalDeliveryModel: CartLocalDeliveryModel,
        integrationViewBinding: IntegrationViewBinding,
        integrationsModel: IntegrationsModel
    ) {
        val calendar = Calendar.getInstance()
        var year = calendar.get(Calendar.YEAR)
        var month = calendar.get(Calendar.MONTH)
        var day = calendar.get(Calendar.DAY_OF_MONTH)
        if (!TextUtils.isEmpty(selectedDate)) {
            try {
                // The previous selection is stored as year/month/day
                val parts = Regex("/").split(selectedDate, 0).toTypedArray()
                // A string that does not split into exactly three parts is ignored and the picker
                // opens on today's date; a non-numeric part throws and is caught, also leaving
                // today's date, though fields already parsed keep their values.
                if (parts.size == 3) {
                    year = parts[0].toInt()
                    // Stored months are 1-based (e.g. "2024/3/7" means March) while Calendar and
                    // DatePickerDialog use 0-based months, so March becomes 2 here.
                    month = parts[1].toInt() - 1
                    day = parts[2].toInt()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val datePickerDialog = DatePickerDialog(
            fragmentActivity,
            DatePickerDialog.OnDateSetListener { picker: DatePicker, selectedYear: Int, selectedMonth: Int, selectedDay: Int ->
                val pickedCalendar: Calendar = GregorianCalendar(Locale("en"))
                pickedCalendar.set(picker.year, picker.month, picker.dayOfMonth)
                val monthName = SimpleDateFormat("MMM", Locale.ENGLISH).format(pickedCalendar.time).toString()
                // Written back in the same year/month/day form with a 1-based month, so the next
                // call to this method can parse it again.
                val displayDate = selectedYear.toString() + "/" + (selectedMonth + 1) + "/" + selectedDay
                // Picking the same date again does nothing, so an already chosen time is kept and
                // delivery times are not fetched twice.
                if (TextUtils.isEmpty(cartLocalDeliveryModel.getSelected_display_date())
                    || cartLocalDeliveryModel.getSelected_display_date() != displayDate
                ) {
                    // The weekday and month name are formatted with an English locale, so the
                    // stored text does not change with the device language; the value ends with a
                    // trailing space.
                    val selectedDateText = SimpleDateFormat("EEE", Locale.ENGLISH).format(pickedCalendar.time) +
                            " " + monthName + " " + selectedDay + " " + selectedYear + " "
                    cartLocalDeliveryBinding.dateText.setText(displayDate)
                    cartLocalDeliveryModel.setSelected_date(selectedDateText)
                    cartLocalDeliveryModel.setSelected_display_date(displayDate)
                    // The observer is attached before the fetch starts, so the loading, success
                    // and error states of this request reach the progress view.
                    observeCartState(integrationViewBinding, cartLocalDeliveryBinding)
                    shoppingCartPageViewModel.fetchDeliveryTimes(integrationsModel)
                    // A new date invalidates the old time slot: the time field is disabled and its
                    // drawable removed, and the selected time, the order attribute and the
                    // integration value are cleared until new times arrive.
                    cartLocalDeliveryBinding.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    cartLocalDeliveryBinding.timeText.setEnabled(false)
                    cartLocalDeliveryModel.setSelected_time("")
                    if (orderAttributes!!.containsKey(integrationsModel.getId())) {
                        orderAttributes!!.remove(integrationsModel.getId())
                    }
                    integrationsModel.setValue("")
                    val timeListArrayList = cartLocalDeliveryModel.getTimeListArrayList()
                    if (timeListArrayList != null && timeListArrayList.size > 0) {
                        timeListArrayList.clear()
                    }
                }
            },
            year,
            month,
            day
        )
        // The minimum is set one second before now so that today itself stays selectable; passing
        // exactly the current time can make the picker reject today's date.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        datePickerDialog.show()
    }

    private fun handleWishlistMessage(msg: Message) {
        try {
            val data: Bundle = msg.data
            if (data.getBoolean("REQUEST_STATUS")) {
                if (data.getInt("ID") != -1) {
                    showCustomToast(resources.getString(R.string.remove_from_wishlist))
                } else {
                    showCustomToast(resources.getString(R.string.adding_to_wishlist))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Bind the Views
    private fun bindCheckbox(uiCheckboxBinding: CheckItemBinding, integrationsModel: IntegrationsModel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uiCheckboxBinding.titleText.setText(
                Html.fromHtml(
                    integrationsModel.getLabel(),
                    Html.FROM_HTML_MODE_LEGACY
                )
            )
        } else {
            uiCheckboxBinding.titleText.setText(Html.fromHtml(integrationsModel.getLabel()))
        }
        uiCheckboxBinding.titleText.setMovementMethod(LinkMovementMethod.getInstance())
        // Only a non-empty value checks the box; the listener is attached afterwards, so restoring
        // the state here does not write to orderAttributes.
        if (!TextUtils.isEmpty(integrationsModel.getValue())) {
            uiCheckboxBinding.checkBox.setChecked(true)
        }
        // Checking stores the default value both on the model and in the order attributes; with no
        // default the model gets the marker "DO_NOT_TRACK" and no attribute is sent. Unchecking
        // clears both.
        uiCheckboxBinding.checkBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                if (!TextUtils.isEmpty(integrationsModel.getDefault_values())) {
                    integrationsModel.setValue(
                        integrationsModel.getDefault_values()
                    )
                    orderAttributes!![integrationsModel.getId()] =
                        integrationsModel.getDefault_values()
                } else {
                    if (orderAttributes!!.containsKey(integrationsModel.getId())) {
                        orderAttributes!!.remove(integrationsModel.getId())
                    }
                    integrationsModel.setValue("DO_NOT_TRACK")
                }
            } else {
                if (orderAttributes!!.containsKey(integrationsModel.getId())) {
                    orderAttributes!!.remove(integrationsModel.getId())
                }
                integrationsModel.setValue("")
            }
        }
        uiCheckboxBinding.titleText.setOnClickListener { v: View? ->
            val checked: Boolean = !uiCheckboxBinding.checkBox.isChecked()
            uiCheckboxBinding.checkBox.setChecked(checked)
        }
    }

    private fun bindTextField(uiMaterialMidTextBinding: InputFieldBinding, integrationsModel: IntegrationsModel) {
        uiMaterialMidTextBinding.editText.setHint(integrationsModel.getLabel())
        uiMaterialMidTextBinding.editText.setText(integrationsModel.getValue())
        uiMaterialMidTextBinding.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Every edit is copied to the model, so the model always holds the current text
                // without a separate save step.
                integrationsModel.setValue(uiMaterialMidTextBinding.editText.text.toString())
            }
        })
        // While the field has focus the parent is asked not to intercept touches, so scrolling
        // inside a multi-line field does not scroll the surrounding list; a scroll action gives
        // control back to the parent.
        uiMaterialMidTextBinding.editText.setOnTouchListener { buttonView: View, motionEvent: MotionEvent ->
            if (uiMaterialMidTextBinding.editText.hasFocus()) {
                buttonView.parent.requestDisallowInterceptTouchEvent(true)
                when (motionEvent.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        buttonView.parent.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }

    private fun createIntegrationView(integrationsModel: IntegrationsModel): View {
        val textView = TextView(fragmentActivity)
        val params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        params.setMargins(
            resources.getDimension(R.dimen.top_margin_10).toInt(),
            resources.getDimension(R.dimen.top_margin_10).toInt(),
            resources.getDimension(R.dimen.top_margin_10).toInt(),
            resources.getDimension(R.dimen.top_margin_10).toInt()
        )
        textView.setLayoutParams(params)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(integrationsModel.getLabel(), Html.FROM_HTML_MODE_LEGACY))
        } else {
            textView.setText(Html.fromHtml(integrationsModel.getLabel()))
        }

        val detailsObject: Any? = integrationsModel.getDetailsObject()
        // The details object must be an Int here; any other type, or null, throws a cast
        // exception. A value above zero adds a "view more" popup to the label.
        val disclaimerVal: Int = detailsObject as Int
        if (disclaimerVal > 0) {
            val disclaimerPopup = IntegrationInfoPopup(requireContext())
            val info: String = fragmentActivity.getString(R.string.view_more)
            disclaimerPopup.showViewMore(
                textView,
                disclaimerVal,
                info,
                integrationsModel.getLabel(),
                disclaimerVal
            )
        }
        return textView
    }

    //Lyfecycle and observation
    private fun observeCartState(
        integrationViewBinding: IntegrationViewBinding,
        cartLocalDeliveryBinding: CartLocalDeliveryBinding
    ) {
        val data: LiveData<Resource<ArrayList<String>>> = shoppingCartPageViewModel.getDeliveryTimes()
        data.observe(viewLifecycleOwner) { resource: Resource<ArrayList<String>> ->
            when (resource.status()) {
                ResourceStatus.SUCCESS -> {
                    cartLocalDeliveryBinding.progressView.setVisibility(View.GONE)
                    renderBodyIntegrations(integrationViewBinding)
                }

                ResourceStatus.LOADING -> {
                    cartLocalDeliveryBinding.progressView.setVisibility(View.VISIBLE)
                }

                ResourceStatus.ERROR -> {
                    cartLocalDeliveryBinding.progressView.setVisibility(View.GONE)
                    // On error with a working connection the integrations are still rendered; only
                    // when offline is the error message shown, and an empty message is skipped.
                    if (connectionDetector.isConnected()) {
                        renderBodyIntegrations(integrationViewBinding)
                    } else {
                        // Throws if the error resource carries no message.
                        val message = resource.message()!!
                        if (message.length > 0) {
                            showMessage(resource.message())
                        }
                    }
                }

                else -> {}
            }
        }
    }

    private fun updateCheckoutButton() {
        if (this.flags != null) {
            // Checkout is shown only when every flag is true; with no flags at all the layout is
            // left unchanged and only the loading view is hidden.
            if (this.flags!!.size > 0) {
                var allTrue: Boolean = true
                for ((_, value) in this.flags!!) {
                    if (!value) {
                        allTrue = false
                        break
                    }
                }
                // Enable Dissble Checkout
                hideLoadingView()
                if (allTrue) {
                    this.fragmentCartBinding.checkoutLayout.setVisibility(View.VISIBLE)
                } else {
                    this.fragmentCartBinding.checkoutLayout.setVisibility(View.GONE)
                }
                return
            }
        }
        hideLoadingView()
    }

    /**
     * --------------------
     * Hide loading view from ui
     */
    private fun hideLoadingView() {
        this.fragmentCartBinding.progressLayout.setVisibility(View.GONE)
        this.fragmentCartBinding.loadingOverlay.root.setVisibility(View.GONE)
    }

    private fun showLoadingView() {
        this.fragmentCartBinding.progressLayout.setVisibility(View.VISIBLE)
        this.fragmentCartBinding.loadingOverlay.root.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun showCheckoutDialog(isUserLoggedIn: String) {
        val fragment: CheckoutDialogFragment = CheckoutDialogFragment()
        val bundle: Bundle = Bundle()
        // Order attributes are passed only when at least one is set.
        if ((orderAttributes!!.size != 0)) {
            bundle.putSerializable("order_attributes", orderAttributes)
        }
        bundle.putString(
            "source_screen",
            fragmentActivity.getString(R.string.tag_analytics_cart)
        )
        // The whole cartParams map is passed as "hooks" only when it holds the
        // checkout-with-address key; cartParams must not be null here.
        if (cartParams!!.containsKey(
                "setCheckoutBehaviourWithAddress"
            )
        ) {
            bundle.putSerializable(
                "hooks",
                cartParams
            )
        }
        if (integrationsList != null && (integrationsList!!.size > 0)) {
            bundle.putSerializable(
                fragmentActivity.getString(R.string.integrations),
                integrationsList
            )
        }
        bundle.putBoolean(fragmentActivity.getString(R.string.tag_is_from_buy_now), false)
        bundle.putFloat("payment_amount", this.paymentAmount)
        bundle.putString(
            fragmentActivity.getString(R.string.is_user_loged_in),
            isUserLoggedIn
        )

        fragment.setArguments(bundle)
        fragment.show(fragmentActivity.getSupportFragmentManager(), fragment.getTag())
    }

    /**
     * Shows the empty or error screen with a message and an action button.
     */
    fun showEmptyState(message: String, actionButton: String) {
        // Returns early when the fragment is detached, since the view binding and resources would
        // not be usable.
        if (!isAdded) return
        try {
            fragmentCartBinding.cartListLayout.setVisibility(View.GONE)
            fragmentCartBinding.cartTotalLayout.setVisibility(View.GONE)
            fragmentCartBinding.cartFooterLayout.setVisibility(View.GONE)
            fragmentCartBinding.cartHeaderLayout.setVisibility(View.GONE)
            fragmentCartBinding.cartBottomLayout.setVisibility(View.GONE)

            // Show empty cart screen
            fragmentCartBinding.emptyStateContainer.setVisibility(View.VISIBLE)
            fragmentCartBinding.emptyCartLayout.actionButtonView.setText(actionButton)
            fragmentCartBinding.emptyCartLayout.messageText.setText(message)

            // Called before the click listener is set, so the image and any cart clearing are
            // applied when the empty state is shown, not when the button is pressed.
            handleCartAction(actionButton)
            fragmentCartBinding.emptyCartLayout.actionButtonView.setOnClickListener(
                View.OnClickListener { v ->
                    onContinueShoppingClick(actionButton, v)
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleCartAction(actionButton: String) {
        if (actionButton == fragmentActivity.getString(R.string.continue_shopping)) {
            // Clearing the list, the stored cart and the adapter together keeps the screen and the
            // saved cart in step.
            cartItems.clear()
            CartItemHelper.clearCart(localCart)
            mCartItemListAdapter.notifyDataSetChanged()
            // This compares two constant strings, so it is always false and the second image is
            // always used.
            if ("bag".equals("cart", ignoreCase = true)) {
                fragmentCartBinding.emptyCartLayout.emptyImage.setImageResource(R.drawable.new_error_empty_cart_1)
            } else {
                fragmentCartBinding.emptyCartLayout.emptyImage.setImageResource(R.drawable.new_error_empty_cart)
            }
        } else {
            fragmentCartBinding.emptyCartLayout.emptyImage.setImageResource(R.drawable.new_error_arrow)
        }
    }

    inner class CartHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // Message code 10 carries a result for handleMessageResult; other codes are ignored.
            when (msg.what) {
                10 -> handleMessageResult(msg)
                // Result of a wishlist request
                43 -> handleWishlistMessage(msg)
            }
        }
    }
}
