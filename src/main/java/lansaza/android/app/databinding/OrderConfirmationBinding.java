/*
 * Gives the order-confirmation screen its views, each looked up once from the inflated
 * fragment_order_confirmation tree. Some fields come in pairs that share one view: the second name
 * of each pair is assigned from the first instead of being looked up, so both names hold the same
 * object, and text or visibility set through either shows on that one view. Code written for
 * either naming therefore works against this single layout. The layout binds no variables, so the
 * data-binding overrides are empty and everything on screen is set through these fields.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import lansaza.android.app.R;

/**
 * Binding of fragment_order_confirmation; the layout has no variables. The confirmation page and
 * its sheet name some views differently, so those views have a field under each name.
 */
public class OrderConfirmationBinding extends ViewDataBinding {

	/**
	 * Both fields of a pair must have the same type, because the second is assigned from the
	 * first; imgToggleHistory is an ImageView because ivOrderHistoryArrow is.
	 */
	public final ImageView ivOrderHistoryArrow;
	public final ImageView imgToggleHistory;
	public final TextView tvOrderHistoryToggle;
	public final TextView tvToggleHistory;
	public final LinearLayout layoutOrderHistory;
	public final LinearLayout layoutOrderItems;
	public final LinearLayout layoutContent;
	public final RecyclerView rvOrderItems;
	public final RecyclerView rvLineItems;
	public final LinearLayout layoutRecommendedProducts;
	public final LinearLayout lnrRecommendation;
	public final TextView tvCartTotal;
	public final TextView tvHeaderAmount;
	public final TextView tvSubtotal;
	public final TextView tvItemsSubtotal;
	public final TextView tvProductSubtotal;
	public final TextView tvDiscount;
	public final LinearLayout layoutDiscount;
	public final LinearLayout layoutTax;
	public final TextView tvTax;
	public final TextView tvTotal;
	public final TextView tvOrderTotal;
	public final TextView tvPaymentMethodLabel;
	public final TextView lblCard;
	public final TextView tvCardEnding;
	public final TextView paymentSeparator;
	public final TextView lblPaid;
	public final TextView tvPaidAmount;
	public final LinearLayout layoutGiftCards;
	public final LinearLayout layoutShipping;
	public final TextView tvShippingMethodLabel;
	public final TextView lblShippingMethod;
	public final TextView tvShippingMethod;
	public final TextView tvShippingPrice;
	public final TextView tvOrderNumber;
	public final TextView tvEmail;
	public final TextView tvThankYou;
	public final LinearLayout layoutShippingAddress;
	public final LinearLayout layoutShippingInfo;
	public final TextView tvShippingAddress;
	public final TextView tvShippingAddressLabel;
	public final TextView tvBillingAddressLabel;
	public final TextView lblBillingAddress;
	public final TextView tvBillingAddress;
	public final Button btnViewOrder;
	public final Button btnOrderDetails;
	public final Button btnContinueShopping;
	public final Button btnContactUs;
	public final Button btnInstall;
	public final LinearLayout clickConsumer;

	/**
	 * Each alias is assigned right after its source is looked up, so if an id is missing, both
	 * names of that pair are null.
	 */
	public OrderConfirmationBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root, 0);
		ivOrderHistoryArrow = root.findViewById(R.id.ivOrderHistoryArrow);
		// This is the same object as ivOrderHistoryArrow, so any change made through one name
		// shows through the other.
		imgToggleHistory = ivOrderHistoryArrow;
		tvOrderHistoryToggle = root.findViewById(R.id.tvOrderHistoryToggle);
		tvToggleHistory = tvOrderHistoryToggle;
		layoutOrderHistory = root.findViewById(R.id.layoutOrderHistory);
		layoutOrderItems = root.findViewById(R.id.layoutOrderItems);
		layoutContent = layoutOrderItems;
		rvOrderItems = root.findViewById(R.id.rvOrderItems);
		rvLineItems = rvOrderItems;
		layoutRecommendedProducts = root.findViewById(R.id.layoutRecommendedProducts);
		lnrRecommendation = layoutRecommendedProducts;
		tvCartTotal = root.findViewById(R.id.tvCartTotal);
		tvHeaderAmount = tvCartTotal;
		// tvSubtotal has its own id and is not an alias; tvProductSubtotal below shares the view
		// of tvItemsSubtotal instead.
		tvSubtotal = root.findViewById(R.id.tvSubtotal);
		tvItemsSubtotal = root.findViewById(R.id.tvItemsSubtotal);
		tvProductSubtotal = tvItemsSubtotal;
		tvDiscount = root.findViewById(R.id.tvDiscount);
		layoutDiscount = root.findViewById(R.id.layoutDiscount);
		layoutTax = root.findViewById(R.id.layoutTax);
		tvTax = root.findViewById(R.id.tvTax);
		tvTotal = root.findViewById(R.id.tvTotal);
		tvOrderTotal = tvTotal;
		tvPaymentMethodLabel = root.findViewById(R.id.tvPaymentMethodLabel);
		lblCard = tvPaymentMethodLabel;
		tvCardEnding = root.findViewById(R.id.tvCardEnding);
		// lblPaid and paymentSeparator are one TextView, so setting text on lblPaid changes the
		// separator view.
		paymentSeparator = root.findViewById(R.id.paymentSeparator);
		lblPaid = paymentSeparator;
		tvPaidAmount = root.findViewById(R.id.tvPaidAmount);
		layoutGiftCards = root.findViewById(R.id.layoutGiftCards);
		layoutShipping = root.findViewById(R.id.layoutShipping);
		tvShippingMethodLabel = root.findViewById(R.id.tvShippingMethodLabel);
		lblShippingMethod = tvShippingMethodLabel;
		tvShippingMethod = root.findViewById(R.id.tvShippingMethod);
		tvShippingPrice = root.findViewById(R.id.tvShippingPrice);
		tvOrderNumber = root.findViewById(R.id.tvOrderNumber);
		tvEmail = root.findViewById(R.id.tvEmail);
		tvThankYou = root.findViewById(R.id.tvThankYou);
		layoutShippingAddress = root.findViewById(R.id.layoutShippingAddress);
		layoutShippingInfo = layoutShippingAddress;
		tvShippingAddress = root.findViewById(R.id.tvShippingAddress);
		tvShippingAddressLabel = root.findViewById(R.id.tvShippingAddressLabel);
		tvBillingAddressLabel = root.findViewById(R.id.tvBillingAddressLabel);
		lblBillingAddress = tvBillingAddressLabel;
		tvBillingAddress = root.findViewById(R.id.tvBillingAddress);
		btnViewOrder = root.findViewById(R.id.btnViewOrder);
		btnOrderDetails = btnViewOrder;
		btnContinueShopping = root.findViewById(R.id.btnContinueShopping);
		btnContactUs = root.findViewById(R.id.btnContactUs);
		btnInstall = root.findViewById(R.id.btnInstall);
		clickConsumer = root.findViewById(R.id.clickConsumer);
		// Storing the binding on the root lets getBinding on this view return this instance.
		root.setTag(null);
		setRootTag(root);
	}

	/**
	 * The result is inferred as OrderConfirmationBinding, so fragment_order_confirmation must map
	 * to this class.
	 */
	public static OrderConfirmationBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return DataBindingUtil.inflate(inflater, R.layout.fragment_order_confirmation, root, attachToRoot);
	}

	/**
	 * This layout has no variable ids, so every one is refused with false.
	 */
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
