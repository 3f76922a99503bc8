/*
 * Looks up the footer message row's text view once and keeps it with the row's root, so callers
 * reach it without searching again. Both inflate overloads end in bind, which only wraps a view
 * that already exists.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansaza.android.app.R;

/**
 * View binding of footer_message: the cart's footer message row.
 */
public final class FooterMessageBinding {

	private final View rootView;

	public final TextView txtFooterMessage;

	private FooterMessageBinding(View rootView) {
		this.rootView = rootView;
		txtFooterMessage = rootView.findViewById(R.id.txt_footer_message);
	}

	public View getRoot() {
		return rootView;
	}

	public static FooterMessageBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static FooterMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// The view is inflated against parent without being attached, so its layout params fit
		// that parent; attaching is then done by hand, so a null parent with attachToParent true
		// throws in addView.
		View view = inflater.inflate(R.layout.footer_message, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static FooterMessageBinding bind(View view) {
		return new FooterMessageBinding(view);
	}
}
