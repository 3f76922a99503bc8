/*
 * Binds the cart_item_29 row: the constructor finds each child by id once, so a list adapter can
 * fill in the product image and its progress indicator, title, variant texts, prices, shipping,
 * quantity, availability and the edit and remove controls. Every instance comes from inflate or
 * bind, which both end in the private constructor.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lansaza.android.app.R;

import privaza.android.baselib.customView.DotProgressBar;

/**
 * View binding of cart_item_29: a cart line with edit and remove actions.
 */
public final class CartItem29Binding {

	private final View rootView;

	/**
	 * Each field is null when the bound view lacks the matching id, since findViewById returns
	 * null rather than failing.
	 */
	public final ImageView imgViewProductImage;

	public final DotProgressBar imgViewProductImagePb;

	public final TextView txtProductTitle;

	public final TextView txtVariantOptions;

	public final TextView txtVariantMessage;

	public final TextView txtPrice;

	public final TextView txtComparePrice;

	public final TextView txtPercentOff;

	public final View layoutShipping;

	public final TextView txtShippingCharges;

	public final TextView txtQuantity;

	public final TextView txtAvailability;

	public final ImageView imgEdit;

	public final TextView txtEdit;

	public final ImageView imgRemove;

	/**
	 * Typed as plain View, unlike txtEdit and imgRemove, so only view-level calls such as
	 * visibility or click listeners work without a cast.
	 */
	public final View txtRemove;

	private CartItem29Binding(View rootView) {
		this.rootView = rootView;
		imgViewProductImage = rootView.findViewById(R.id.img_view_product_image);
		imgViewProductImagePb = rootView.findViewById(R.id.img_view_product_image_pb);
		txtProductTitle = rootView.findViewById(R.id.txt_product_title);
		txtVariantOptions = rootView.findViewById(R.id.txt_variant_options);
		txtVariantMessage = rootView.findViewById(R.id.txt_variant_message);
		txtPrice = rootView.findViewById(R.id.txt_price);
		txtComparePrice = rootView.findViewById(R.id.txt_compare_price);
		txtPercentOff = rootView.findViewById(R.id.txt_percent_off);
		layoutShipping = rootView.findViewById(R.id.layout_shipping);
		txtShippingCharges = rootView.findViewById(R.id.txt_shipping_charges);
		txtQuantity = rootView.findViewById(R.id.txt_quantity);
		txtAvailability = rootView.findViewById(R.id.txt_availability);
		imgEdit = rootView.findViewById(R.id.img_edit);
		txtEdit = rootView.findViewById(R.id.txt_edit);
		imgRemove = rootView.findViewById(R.id.img_remove);
		txtRemove = rootView.findViewById(R.id.txt_remove);
	}

	public View getRoot() {
		return rootView;
	}

	public static CartItem29Binding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * The view is inflated against parent but attached by hand only when attachToParent is true;
	 * parent must be non-null in that case.
	 */
	public static CartItem29Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View view = inflater.inflate(R.layout.cart_item_29, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static CartItem29Binding bind(View view) {
		return new CartItem29Binding(view);
	}
}
