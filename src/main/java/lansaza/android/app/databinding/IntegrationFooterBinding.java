/*
 * Finds the title, container and horizontal list of an integration_footer block once and keeps
 * them with its root. Two methods are named bind: the static one wraps a view that is already
 * inflated, and the instance one puts a model's label into the title.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lansaza.android.app.R;

import privaza.android.baselib.model.IntegrationsModel;

/**
 * View binding of integration_footer: a recommendation block of the cart's footer.
 */
public final class IntegrationFooterBinding {

	private final View rootView;

	public final TextView title;

	public final View container;

	public final RecyclerView recyclerView;

	private IntegrationFooterBinding(View rootView) {
		this.rootView = rootView;
		title = rootView.findViewById(R.id.cart_horizontal_scroll_products_title);
		container = rootView.findViewById(R.id.cart_horizontal_scroll_products_container);
		recyclerView = rootView.findViewById(R.id.cart_horizontal_scroll_products_recyclerView);
	}

	public View getRoot() {
		return rootView;
	}

	/** Shows the block's label. */
	public void bind(IntegrationsModel model) {
		// The title field must be non-null here, so the view given to the static bind must contain
		// cart_horizontal_scroll_products_title, and model must be non-null as well.
		title.setText(model.getLabel());
	}

	public static IntegrationFooterBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static IntegrationFooterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Attaching is done by hand after inflating against the parent, so a null parent with
		// attachToParent true throws in addView.
		View view = inflater.inflate(R.layout.integration_footer, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static IntegrationFooterBinding bind(View view) {
		return new IntegrationFooterBinding(view);
	}
}
