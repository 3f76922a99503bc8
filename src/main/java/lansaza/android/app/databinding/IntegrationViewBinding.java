/*
 * Finds the integrations row's title and section group once and keeps them with the row's root.
 * sectionIntegrations is typed ViewGroup so callers can add child views to it. Both inflate
 * overloads end in bind, which only wraps an existing view.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansaza.android.app.R;

/**
 * View binding of integration_view: the cart's integrations row (notes, checkboxes, delivery dates, texts).
 */
public final class IntegrationViewBinding {

	private final View rootView;

	public final TextView txtIntegrationTitle;

	public final ViewGroup sectionIntegrations;

	private IntegrationViewBinding(View rootView) {
		this.rootView = rootView;
		txtIntegrationTitle = rootView.findViewById(R.id.txt_integration_title);
		sectionIntegrations = rootView.findViewById(R.id.section_integrations);
	}

	public View getRoot() {
		return rootView;
	}

	public static IntegrationViewBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static IntegrationViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Inflating with parent but not attaching gives the root layout params for that parent;
		// with a null parent those params are dropped.
		View view = inflater.inflate(R.layout.integration_view, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static IntegrationViewBinding bind(View view) {
		return new IntegrationViewBinding(view);
	}
}
