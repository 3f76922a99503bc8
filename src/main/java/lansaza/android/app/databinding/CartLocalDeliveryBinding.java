/*
 * Binds cart_local_delivery, exposing the date and time fields, a TextInputLayout and a progress
 * view, each found once by id. setDeliveryModel copies a model's chosen display date and time into
 * the two fields, overwriting whatever they showed.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import lansaza.android.app.R;

import privaza.android.baselib.model.integrations.CartLocalDeliveryModel;

/**
 * View binding of cart_local_delivery: the local-delivery date and time pickers.
 */
public final class CartLocalDeliveryBinding {

	private final View rootView;

	public final EditText dateField;

	public final EditText timeField;

	public final TextInputLayout textInputLayout;

	public final View progressView;

	private CartLocalDeliveryBinding(View rootView) {
		this.rootView = rootView;
		// Field names differ from the layout ids: dateField is ui_datepicker_btn and timeField is
		// ui_timepicker_btn.
		dateField = rootView.findViewById(R.id.ui_datepicker_btn);
		timeField = rootView.findViewById(R.id.ui_timepicker_btn);
		textInputLayout = rootView.findViewById(R.id.ui_timePicker_textinput);
		progressView = rootView.findViewById(R.id.progress_view);
	}

	public View getRoot() {
		return rootView;
	}

	/** Shows the model's chosen date and time. */
	public void setDeliveryModel(CartLocalDeliveryModel model) {
		dateField.setText(model.getSelected_display_date());
		timeField.setText(model.getSelected_time());
	}

	public static CartLocalDeliveryBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Parent must be non-null when attachToParent is true, because the view is then added to it by
	 * hand.
	 */
	public static CartLocalDeliveryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View view = inflater.inflate(R.layout.cart_local_delivery, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static CartLocalDeliveryBinding bind(View view) {
		return new CartLocalDeliveryBinding(view);
	}
}
