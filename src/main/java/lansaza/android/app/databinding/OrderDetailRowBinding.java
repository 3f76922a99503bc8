package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import lansaza.android.app.R;

/**
 * View binding of order_detail_row: a title and its value (a line of an order summary).
 */
public final class OrderDetailRowBinding implements ViewBinding {

	private final View root;
	public final TextView txtTitle;
	public final TextView txtValue;

	private OrderDetailRowBinding(View root) {
		this.root = root;
		txtTitle = root.findViewById(R.id.txtTitle);
		txtValue = root.findViewById(R.id.txtValue);
	}

	@Override
	public View getRoot() {
		return root;
	}

	public static OrderDetailRowBinding inflate(LayoutInflater inflater) {
		return bind(inflater.inflate(R.layout.order_detail_row, null, false));
	}

	public static OrderDetailRowBinding bind(View view) {
		return new OrderDetailRowBinding(view);
	}
}
