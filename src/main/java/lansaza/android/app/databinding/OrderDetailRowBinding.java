/*
 * Finds the title and value texts of one order-summary row once and keeps them with the row's
 * root, so a caller can inflate a row for each entry and fill both texts. Both inflate overloads
 * end in bind.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansaza.android.app.R;

/**
 * View binding of order_detail_row: one row of the cart's order summary.
 */
public final class OrderDetailRowBinding {

	private final View rootView;

	public final TextView txtTitle;

	public final TextView txtValue;

	private OrderDetailRowBinding(View rootView) {
		this.rootView = rootView;
		txtTitle = rootView.findViewById(R.id.txt_title);
		txtValue = rootView.findViewById(R.id.txt_value);
	}

	public View getRoot() {
		return rootView;
	}

	public static OrderDetailRowBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static OrderDetailRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// When attachToParent is true, the row is added to parent by hand after inflating, so
		// parent must then be non-null.
		View view = inflater.inflate(R.layout.order_detail_row, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static OrderDetailRowBinding bind(View view) {
		return new OrderDetailRowBinding(view);
	}
}
