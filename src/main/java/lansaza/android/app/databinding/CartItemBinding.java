/*
 * Binds the cart_item row, which adds to the basic line a subscription text, line discounts, a
 * quantity stepper (minus, editable quantity, plus) and a block holding remove and save-for-later
 * buttons. The private constructor resolves every id once; inflate and bind are the only ways in,
 * and both end there.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import lansaza.android.app.R;

import privaza.android.baselib.customView.DotProgressBar;

/**
 * View binding of cart_item: a cart line with a quantity stepper.
 */
public final class CartItemBinding {

	private final View rootView;

	/**
	 * Every field is the result of findViewById on the root, so any of them is null when the bound
	 * view has no child with that id.
	 */
	public final View layoutMain;

	public final ImageView imgViewProductImage;

	public final DotProgressBar imgViewProductImagePb;

	public final TextView txtProductTitle;

	public final TextView txtVariantOptions;

	public final TextView txtVariantMessage;

	public final TextView txtSubscription;

	public final TextView txtPrice;

	public final TextView txtComparePrice;

	public final TextView txtPercentOff;

	public final TextView txtLineDiscounts;

	public final View layoutShipping;

	public final TextView txtShippingCharges;

	public final TextView txtQuantity;

	public final TextView txtAvailability;

	public final View layoutQuantityStepper;

	public final ImageView imgMinus;

	/**
	 * An EditText, so the quantity can be typed as well as stepped; its text is a character
	 * sequence that callers must parse to a number.
	 */
	public final EditText edtQuantity;

	public final ImageView imgPlus;

	public final View layoutUnavailableActions;

	public final View btnRemove;

	public final View btnSaveForLater;

	private CartItemBinding(View rootView) {
		this.rootView = rootView;
		layoutMain = rootView.findViewById(R.id.layout_main);
		imgViewProductImage = rootView.findViewById(R.id.img_view_product_image);
		imgViewProductImagePb = rootView.findViewById(R.id.img_view_product_image_pb);
		txtProductTitle = rootView.findViewById(R.id.txt_product_title);
		txtVariantOptions = rootView.findViewById(R.id.txt_variant_options);
		txtVariantMessage = rootView.findViewById(R.id.txt_variant_message);
		txtSubscription = rootView.findViewById(R.id.txt_subscription);
		txtPrice = rootView.findViewById(R.id.txt_price);
		txtComparePrice = rootView.findViewById(R.id.txt_compare_price);
		txtPercentOff = rootView.findViewById(R.id.txt_percent_off);
		txtLineDiscounts = rootView.findViewById(R.id.txt_line_discounts);
		layoutShipping = rootView.findViewById(R.id.layout_shipping);
		txtShippingCharges = rootView.findViewById(R.id.txt_shipping_charges);
		txtQuantity = rootView.findViewById(R.id.txt_quantity);
		txtAvailability = rootView.findViewById(R.id.txt_availability);
		layoutQuantityStepper = rootView.findViewById(R.id.layout_quantity_stepper);
		imgMinus = rootView.findViewById(R.id.img_minus);
		edtQuantity = rootView.findViewById(R.id.edt_quantity);
		imgPlus = rootView.findViewById(R.id.img_plus);
		layoutUnavailableActions = rootView.findViewById(R.id.layout_unavailable_actions);
		btnRemove = rootView.findViewById(R.id.btn_remove);
		btnSaveForLater = rootView.findViewById(R.id.btn_save_for_later);
	}

	public View getRoot() {
		return rootView;
	}

	/**
	 * A null parent means the root's layout_* attributes are not applied against any container.
	 */
	public static CartItemBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * The view gets parent's layout params but is added only when attachToParent is true, so
	 * parent must be non-null then.
	 */
	public static CartItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View view = inflater.inflate(R.layout.cart_item, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	/**
	 * Wraps a view that is already inflated, without inflating anything.
	 */
	public static CartItemBinding bind(View view) {
		return new CartItemBinding(view);
	}
}
