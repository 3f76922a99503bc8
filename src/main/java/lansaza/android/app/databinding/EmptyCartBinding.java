/*
 * Binds empty_cart, the cart's empty state, holding its action button text, message text and
 * image, each found once by id in the private constructor.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lansaza.android.app.R;

/**
 * View binding of empty_cart: the cart's empty state.
 */
public final class EmptyCartBinding {

	private final View rootView;

	public final TextView actionButtonView;

	public final TextView messageText;

	public final ImageView emptyImage;

	private EmptyCartBinding(View rootView) {
		this.rootView = rootView;
		actionButtonView = rootView.findViewById(R.id.action_button_view);
		// messageText maps to the id empty_message_text; the field and id names differ.
		messageText = rootView.findViewById(R.id.empty_message_text);
		emptyImage = rootView.findViewById(R.id.empty_image);
	}

	public View getRoot() {
		return rootView;
	}

	public static EmptyCartBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Inflated against parent for layout params, then added only when attachToParent is true,
	 * which needs a non-null parent.
	 */
	public static EmptyCartBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View view = inflater.inflate(R.layout.empty_cart, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static EmptyCartBinding bind(View view) {
		return new EmptyCartBinding(view);
	}
}
