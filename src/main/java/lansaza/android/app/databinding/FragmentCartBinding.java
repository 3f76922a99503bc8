/*
 * Holds direct references to the cart screen's views, each found once when the binding is built,
 * with the checkout button and empty-cart layouts wrapped in their own bindings. A binding comes
 * from inflate, which inflates shopping_cart_page_36 through DataBindingUtil, or from bind on a
 * view of that layout already inflated. The layout has no variables or observed fields, so the
 * data-binding overrides do nothing and a view only changes when code sets it through these
 * fields.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import lansaza.android.app.R;

/**
 * Binding of shopping_cart_page_36, the cart screen; the layout has no variables.
 */
public class FragmentCartBinding extends ViewDataBinding {

	public final CartCheckoutBinding checkoutButton;

	public final EmptyCartBinding emptyCartLayout;

	public final View cartHeaderLayout;

	public final View messageContainer;

	public final TextView messageText;

	public final View bannerContainer;

	public final View noInternet;

	public final View errorLayout;

	public final NestedScrollView nestedScrollView;

	public final ViewGroup aboveLineItemsContainer;

	public final View cartListLayout;

	public final RecyclerView cartItemsList;

	public final ViewGroup aboveTotalContainer;

	public final View cartTotalLayout;

	public final View integrationView;

	public final View integrationErrorView;

	public final View cartFooterLayout;

	public final View cartBottomLayout;

	public final View dividerView;

	public final View bottomLayout;

	public final View cartSummaryLayout;

	public final TextView txtItemsCount;

	public final View totalLayout;

	public final TextView txtTotal;

	public final View checkoutLayout;

	public final View btnPlaceOrder;

	public final View emptyStateContainer;

	public final View loadingOverlay;

	public final View overlayView;

	public final View progressLayout;

	public final View progressBar;

	/**
	 * Each lookup searches the whole tree under root. A missing id leaves its field null, and a
	 * view of the wrong type for its field throws ClassCastException here, for example a view
	 * under above_line_items_container that is not a ViewGroup.
	 */
	public FragmentCartBinding(DataBindingComponent bindingComponent, View root) {
		// The count 0 tells ViewDataBinding there are no observable fields to listen to, which is
		// why onFieldChange can return false.
		super(bindingComponent, root, 0);
		// The roots of the included layouts go to their own bindings, so their inner views are
		// reached through checkoutButton and emptyCartLayout rather than through fields here.
		checkoutButton = CartCheckoutBinding.bind(root.findViewById(R.id.checkout_button));
		emptyCartLayout = EmptyCartBinding.bind(root.findViewById(R.id.empty_cart_layout));
		cartHeaderLayout = root.findViewById(R.id.cart_header_layout);
		messageContainer = root.findViewById(R.id.message_container);
		messageText = root.findViewById(R.id.message_text);
		bannerContainer = root.findViewById(R.id.banner_container);
		noInternet = root.findViewById(R.id.no_internet);
		errorLayout = root.findViewById(R.id.error_layout);
		nestedScrollView = root.findViewById(R.id.nested_scroll_view);
		aboveLineItemsContainer = root.findViewById(R.id.above_line_items_container);
		cartListLayout = root.findViewById(R.id.cart_list_layout);
		cartItemsList = root.findViewById(R.id.cart_items_list);
		aboveTotalContainer = root.findViewById(R.id.above_total_container);
		cartTotalLayout = root.findViewById(R.id.cart_total_layout);
		integrationView = root.findViewById(R.id.integration_view);
		integrationErrorView = root.findViewById(R.id.integration_error_view);
		cartFooterLayout = root.findViewById(R.id.cart_footer_layout);
		cartBottomLayout = root.findViewById(R.id.cart_bottom_layout);
		dividerView = root.findViewById(R.id.divider_view);
		bottomLayout = root.findViewById(R.id.bottom_layout);
		cartSummaryLayout = root.findViewById(R.id.cart_summary_layout);
		txtItemsCount = root.findViewById(R.id.txt_items_count);
		totalLayout = root.findViewById(R.id.total_layout);
		txtTotal = root.findViewById(R.id.txt_total);
		checkoutLayout = root.findViewById(R.id.checkout_layout);
		btnPlaceOrder = root.findViewById(R.id.btn_place_order);
		emptyStateContainer = root.findViewById(R.id.empty_state_container);
		loadingOverlay = root.findViewById(R.id.loading_overlay);
		overlayView = root.findViewById(R.id.overlay_view);
		progressLayout = root.findViewById(R.id.progress_layout);
		progressBar = root.findViewById(R.id.progress_bar);
		// Clearing the layout tag and then storing this binding on the root lets
		// DataBindingUtil.bind or getBinding on the same view return this instance instead of
		// building a second one.
		root.setTag(null);
		setRootTag(root);
	}

	/**
	 * The result is cast to FragmentCartBinding by type inference, so this layout must map to this
	 * class.
	 */
	public static FragmentCartBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return DataBindingUtil.inflate(inflater, R.layout.shopping_cart_page_36, root, attachToRoot);
	}

	public static FragmentCartBinding bind(View view) {
		return DataBindingUtil.bind(view);
	}

	/**
	 * This layout knows no variable ids, so every id is refused with false.
	 */
	@Override
	public boolean setVariable(int variableId, Object variable) {
		return false;
	}

	/**
	 * There is nothing to bind, and with hasPendingBindings returning false,
	 * executePendingBindings has no work to do.
	 */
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
