/*
 * Keeps the orders list, the loading indicator and the views of the included error block, all
 * looked up once from the inflated fragment_my_orders tree. The error block's views are searched
 * only inside its own root, so retryButton, errorSecondaryView and errorMessageText must sit under
 * errorLayout. The layout binds no variables, so the data-binding overrides do nothing.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import lansaza.android.app.R;

/**
 * Binding of fragment_my_orders, with the included my_orders_error as errorLayout; no variables.
 */
public class FragmentMyOrdersBinding extends ViewDataBinding {

	public final RecyclerView ordersRecyclerView;
	public final View loadingProgress;
	public final MyOrdersErrorBinding errorLayout;

	public FragmentMyOrdersBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root, 0);
		ordersRecyclerView = root.findViewById(R.id.ordersRecyclerView);
		loadingProgress = root.findViewById(R.id.loadingProgress);
		// If errorLayout is absent, the null root makes MyOrdersErrorBinding throw
		// NullPointerException on its first lookup, so the layout must include it.
		errorLayout = new MyOrdersErrorBinding(root.findViewById(R.id.errorLayout));
		// Storing the binding on the root lets bind on this view return this same instance.
		root.setTag(null);
		setRootTag(root);
	}

	public static FragmentMyOrdersBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return DataBindingUtil.inflate(inflater, R.layout.fragment_my_orders, root, attachToRoot);
	}

	public static FragmentMyOrdersBinding bind(View view) {
		return DataBindingUtil.bind(view);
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

	/** The views of my_orders_error. */
	public static final class MyOrdersErrorBinding {
		public final View errorRoot;
		public final Button retryButton;
		public final View errorSecondaryView;
		public final TextView errorMessageText;

		MyOrdersErrorBinding(View root) {
			errorRoot = root;
			retryButton = root.findViewById(R.id.retryButton);
			errorSecondaryView = root.findViewById(R.id.errorSecondaryView);
			errorMessageText = root.findViewById(R.id.errorMessageText);
		}
	}
}
