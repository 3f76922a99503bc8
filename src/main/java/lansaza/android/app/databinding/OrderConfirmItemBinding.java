package lansaza.android.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import lansaza.android.app.R;

/**
 * Binding of order_confirm_item (a line of an order); the layout has no variables.
 */
public class OrderConfirmItemBinding extends ViewDataBinding {

	public final View itemContainer;
	public final TextView titleText;
	public final TextView variantText;
	public final TextView optionsText;
	public final TextView priceText;
	public final TextView quantityText;
	public final View imageProgress;
	public final ImageView productImage;

	public OrderConfirmItemBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root, 0);
		itemContainer = root;
		titleText = root.findViewById(R.id.titleText);
		variantText = root.findViewById(R.id.variantText);
		optionsText = root.findViewById(R.id.optionsText);
		priceText = root.findViewById(R.id.priceText);
		quantityText = root.findViewById(R.id.quantityText);
		imageProgress = root.findViewById(R.id.imageProgress);
		productImage = root.findViewById(R.id.productImage);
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
