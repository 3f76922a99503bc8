/*
 * Wraps an inflated cart_checkout layout so callers can create it and reach its root view; unlike
 * the other bindings it looks up no child views and holds only the root.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lansaza.android.app.R;

/**
 * View binding of cart_checkout: the cart's checkout bar.
 */
public final class CartCheckoutBinding {

	private final View rootView;

	private CartCheckoutBinding(View rootView) {
		this.rootView = rootView;
	}

	public View getRoot() {
		return rootView;
	}

	public static CartCheckoutBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Inflating against parent without attaching lets the root take layout params from parent; it
	 * is added by hand only when attachToParent is true, and parent must be non-null then.
	 */
	public static CartCheckoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View view = inflater.inflate(R.layout.cart_checkout, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static CartCheckoutBinding bind(View view) {
		return new CartCheckoutBinding(view);
	}
}
