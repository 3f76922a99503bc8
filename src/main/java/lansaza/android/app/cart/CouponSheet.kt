package lansaza.android.app.cart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import lansaza.android.app.R

/**
 * The cart's coupon sheet: a code and an apply button. The cart screen applies the code and tells
 * the sheet how it went: applied closes it, failed shows the error.
 */
class CouponSheet() : BottomSheetDialogFragment() {

    /**
     * This is null when the sheet was made with the no-argument constructor; the parent fragment
     * is then taken as the cart screen.
     */
    private var cartFragment: CartFragment? = null

    constructor(cartFragment: CartFragment) : this() {
        this.cartFragment = cartFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cart_coupon_sheet, container, false)
        val code = view.findViewById<EditText>(R.id.coupon_code)
        view.findViewById<View>(R.id.coupon_apply).setOnClickListener {
            val text = code.text.toString().trim()
            // A blank code, after trimming, is ignored; an earlier error is hidden before each new
            // try.
            if (text.isNotEmpty()) {
                view.findViewById<View>(R.id.coupon_error).visibility = View.GONE
                (cartFragment ?: parentFragment as CartFragment).applyCoupon(text)
            }
        }
        return view
    }

    fun onCouponApplied() {
        // The answer can come after the sheet has gone; then nothing is done.
        if (isAdded) dismiss()
    }

    fun onCouponFailed() {
        // Once the sheet's view is gone, the error is not shown.
        view?.findViewById<View>(R.id.coupon_error)?.visibility = View.VISIBLE
    }
}
