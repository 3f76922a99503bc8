/*
 * Finds the quantity dialog's product title, variant options, quantity field and its two buttons
 * once and keeps them with the dialog's root. Both inflate overloads end in bind, which wraps an
 * existing view without inflating anything.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import lansaza.android.app.R;

/**
 * View binding of quantity_dialog: the dialog that edits a cart line's quantity.
 */
public final class QuantityDialogBinding {

	private final View rootView;

	public final TextView txtProductTitle;

	public final View layoutVariantOptions;

	public final TextView txtVariantOptions;

	/**
	 * Reading this field's text gives what the user typed as characters, not a number.
	 */
	public final EditText edtQuantity;

	public final View btnAddEditedItem;

	public final View btnCancel;

	private QuantityDialogBinding(View rootView) {
		this.rootView = rootView;
		txtProductTitle = rootView.findViewById(R.id.txt_product_title);
		layoutVariantOptions = rootView.findViewById(R.id.layout_variant_options);
		txtVariantOptions = rootView.findViewById(R.id.txt_variant_options);
		// A view under edt_quantity that is not an EditText throws ClassCastException here, and a
		// missing id leaves the field null.
		edtQuantity = rootView.findViewById(R.id.edt_quantity);
		btnAddEditedItem = rootView.findViewById(R.id.btn_add_edited_item);
		btnCancel = rootView.findViewById(R.id.btn_cancel);
	}

	public View getRoot() {
		return rootView;
	}

	public static QuantityDialogBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static QuantityDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Inflating against parent without attaching sets the root's layout params for that
		// parent; the no-parent overload leaves them unset, because LayoutInflater needs a parent
		// to build them.
		View view = inflater.inflate(R.layout.quantity_dialog, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static QuantityDialogBinding bind(View view) {
		return new QuantityDialogBinding(view);
	}
}
