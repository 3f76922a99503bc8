/*
 * Looks up the cart_footer layout's views once, in the private constructor, and keeps them as
 * final fields, so the cart screen can reach the coupon section, gift card rows, order summary,
 * checkout button and integration containers without searching the tree again. Both inflate
 * overloads and bind end in that constructor, so every instance is built the same way.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansaza.android.app.R;

/**
 * View binding of cart_footer: the cart's footer row: coupon, order summary, checkout and footer integrations.
 */
public final class CartFooterBinding {

	private final View rootView;

	/**
	 * Each field below is findViewById on the root, so it is null when the bound view has no child
	 * with that id; the fields never change after construction.
	 */
	public final View footerLayout;

	public final View layoutCouponSection;

	public final View layoutCoupon;

	public final View layoutCouponInput;

	public final View layoutAppliedCoupon;

	public final TextView txtAppliedCoupon;

	public final View imgRemoveCoupon;

	public final TextView txtCouponMessage;

	public final View txtCouponNote;

	public final View layoutCouponDetails;

	public final View layoutAdditionalInfo;

	public final View giftCardLayout;

	public final View giftCardDivider;

	/**
	 * Typed as ViewGroup, like container and bottomIntegrationsContainer, so callers can add child
	 * views to it without a cast.
	 */
	public final ViewGroup layoutOrderDetails;

	public final TextView txtOrderTotal;

	public final View txtTaxNote;

	public final View btnCheckout;

	public final View layoutIntegrations;

	public final ViewGroup container;

	public final ViewGroup bottomIntegrationsContainer;

	private CartFooterBinding(View rootView) {
		this.rootView = rootView;
		footerLayout = rootView.findViewById(R.id.footer_layout);
		layoutCouponSection = rootView.findViewById(R.id.layout_coupon_section);
		layoutCoupon = rootView.findViewById(R.id.layout_coupon);
		layoutCouponInput = rootView.findViewById(R.id.layout_coupon_input);
		layoutAppliedCoupon = rootView.findViewById(R.id.layout_applied_coupon);
		txtAppliedCoupon = rootView.findViewById(R.id.txt_applied_coupon);
		imgRemoveCoupon = rootView.findViewById(R.id.img_remove_coupon);
		txtCouponMessage = rootView.findViewById(R.id.txt_coupon_message);
		txtCouponNote = rootView.findViewById(R.id.txt_coupon_note);
		layoutCouponDetails = rootView.findViewById(R.id.layout_coupon_details);
		layoutAdditionalInfo = rootView.findViewById(R.id.layout_additional_info);
		giftCardLayout = rootView.findViewById(R.id.gift_card_layout);
		giftCardDivider = rootView.findViewById(R.id.gift_card_divider);
		layoutOrderDetails = rootView.findViewById(R.id.layout_order_details);
		txtOrderTotal = rootView.findViewById(R.id.txt_order_total);
		txtTaxNote = rootView.findViewById(R.id.txt_tax_note);
		btnCheckout = rootView.findViewById(R.id.btn_checkout);
		layoutIntegrations = rootView.findViewById(R.id.layout_integrations);
		container = rootView.findViewById(R.id.container);
		bottomIntegrationsContainer = rootView.findViewById(R.id.bottom_integrations_container);
	}

	public View getRoot() {
		return rootView;
	}

	/**
	 * With a null parent the root's layout_* attributes are not resolved against any container.
	 */
	public static CartFooterBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Passing parent while not attaching gives the root layout params for parent; the view is
	 * added only when attachToParent is true, which needs a non-null parent.
	 */
	public static CartFooterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View view = inflater.inflate(R.layout.cart_footer, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	/**
	 * Binds a view that is already inflated; no inflation happens here.
	 */
	public static CartFooterBinding bind(View view) {
		return new CartFooterBinding(view);
	}
}
