/*
 * Binds cart_web_view, giving callers the WebView and a loading view, each found once by id in the
 * private constructor.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import lansaza.android.app.R;

/**
 * View binding of cart_web_view: a web-view integration of the cart.
 */
public final class CartWebViewBinding {

	private final View rootView;

	public final WebView webView;

	public final View loadingView;

	private CartWebViewBinding(View rootView) {
		this.rootView = rootView;
		// The id is webview_1_webview, whose name differs from the field's, so a change to the
		// layout id must be made here too.
		webView = rootView.findViewById(R.id.webview_1_webview);
		loadingView = rootView.findViewById(R.id.loading_view);
	}

	public View getRoot() {
		return rootView;
	}

	public static CartWebViewBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Attaches by hand only when attachToParent is true; parent must be non-null then.
	 */
	public static CartWebViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View view = inflater.inflate(R.layout.cart_web_view, parent, false);
		if (attachToParent)
			parent.addView(view);
		return bind(view);
	}

	public static CartWebViewBinding bind(View view) {
		return new CartWebViewBinding(view);
	}
}
