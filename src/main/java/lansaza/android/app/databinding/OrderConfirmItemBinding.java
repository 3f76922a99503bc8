/*
 * Keeps the views of one order line, each found once in an inflated order_confirm_item. It is
 * built by calling the constructor with a root that is already inflated. With no variables, the
 * overrides that apply bindings are empty, so each view is set by code through these fields.
 */
package lansaza.android.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import lansaza.android.app.R;

/**
 * Binding of order_confirm_item (one line of an order); the layout has no variables.
 */
public class OrderConfirmItemBinding extends ViewDataBinding {

	public final LinearLayout itemContainer;
	public final ImageView productImage;
	public final ProgressBar imageProgress;
	public final TextView quantityText;
	public final TextView titleText;
	public final TextView variantText;
	public final TextView optionsText;
	public final TextView priceText;

	public OrderConfirmItemBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root, 0);
		// Each view is looked up in the whole row. A missing id leaves its field null, and a type
		// mismatch, for example a view under imageProgress that is not a ProgressBar, throws
		// ClassCastException.
		itemContainer = root.findViewById(R.id.itemContainer);
		productImage = root.findViewById(R.id.productImage);
		imageProgress = root.findViewById(R.id.imageProgress);
		quantityText = root.findViewById(R.id.quantityText);
		titleText = root.findViewById(R.id.titleText);
		variantText = root.findViewById(R.id.variantText);
		optionsText = root.findViewById(R.id.optionsText);
		priceText = root.findViewById(R.id.priceText);
		// Storing the binding on the root lets DataBindingUtil.getBinding on the row return this
		// instance.
		root.setTag(null);
		setRootTag(root);
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		return false;
	}

	@Override
	protected void executeBindings() {
	}

	@Override
	public boolean hasPendingBindings() {
		return false;
	}

	@Override
	public void invalidateAll() {
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}
}
