/*
 * Resolves each of the app's data-bound layouts to its binding class in both directions: from a
 * layout id plus the root view's tag to a new binding, and from a tag back to the layout id.
 * getDataBinder builds a binding only where both the id and the tag match the same layout. Any
 * other pairing yields null. The several-views overload and the id-to-name lookup carry nothing
 * beyond id 0.
 */
package lansaza.android.app;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import lansaza.android.app.databinding.FragmentCartBinding;
import lansaza.android.app.databinding.FragmentMyOrdersBinding;
import lansaza.android.app.databinding.FragmentPullNotificationsBinding;
import lansaza.android.app.databinding.FragmentSettingsBinding;
import lansaza.android.app.databinding.OrderConfirmItemBinding;
import lansaza.android.app.databinding.OrderConfirmationBinding;

/**
 * Maps the app's data-bound layouts to their binding classes; a layout's root carries the tag
 * layout/NAME_0.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
		// The tag is read once and checked against each layout's expected tag, so a view inflated
		// from another layout, or whose tag was changed, fails every check.
		Object tag = view.getTag();
		if (layoutId == R.layout.fragment_settings && "layout/fragment_settings_0".equals(tag)) {
			return new FragmentSettingsBinding(bindingComponent, view);
		}
		if (layoutId == R.layout.fragment_pull_notifications && "layout/fragment_pull_notifications_0".equals(tag)) {
			return new FragmentPullNotificationsBinding(bindingComponent, view);
		}
		// This layout's resource name differs from its binding class name; both the id and the tag
		// use the layout's own name, shopping_cart_page_36.
		if (layoutId == R.layout.shopping_cart_page_36 && "layout/shopping_cart_page_36_0".equals(tag)) {
			return new FragmentCartBinding(bindingComponent, view);
		}
		if (layoutId == R.layout.fragment_my_orders && "layout/fragment_my_orders_0".equals(tag)) {
			return new FragmentMyOrdersBinding(bindingComponent, view);
		}
		if (layoutId == R.layout.fragment_order_confirmation && "layout/fragment_order_confirmation_0".equals(tag)) {
			return new OrderConfirmationBinding(bindingComponent, view);
		}
		if (layoutId == R.layout.order_confirm_item && "layout/order_confirm_item_0".equals(tag)) {
			return new OrderConfirmItemBinding(bindingComponent, view);
		}
		// No match, a null tag included, gives null rather than an exception.
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
		// A call with several root views yields null whatever the layout id.
		return null;
	}

	@Override
	public int getLayoutId(String tag) {
		// An unknown or null tag falls through every check to 0, which is never a generated
		// resource id.
		if ("layout/shopping_cart_page_36_0".equals(tag)) {
			return R.layout.shopping_cart_page_36;
		}
		if ("layout/fragment_my_orders_0".equals(tag)) {
			return R.layout.fragment_my_orders;
		}
		if ("layout/order_confirm_item_0".equals(tag)) {
			return R.layout.order_confirm_item;
		}
		if ("layout/fragment_pull_notifications_0".equals(tag)) {
			return R.layout.fragment_pull_notifications;
		}
		if ("layout/fragment_order_confirmation_0".equals(tag)) {
			return R.layout.fragment_order_confirmation;
		}
		if ("layout/order_confirm_item_0".equals(tag)) {
			return R.layout.order_confirm_item;
		}
		return "layout/fragment_settings_0".equals(tag) ? R.layout.fragment_settings : 0;
	}

	@Override
	public String convertBrIdToString(int localId) {
		// Only id 0 has a name, "_all"; any other id gives null.
		return localId == 0 ? "_all" : null;
	}
}
