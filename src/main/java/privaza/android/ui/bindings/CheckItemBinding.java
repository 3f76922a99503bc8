/*
 * Binds the check_item layout: inflate builds the view tree from R.layout.check_item and bind
 * finds the children by id, returning a holder of typed references. The root must be a
 * RelativeLayout, and the same object serves as both rootView and containerLayout.
 */
package privaza.android.ui.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import privaza.android.ui.R;

public final class CheckItemBinding {

	private final RelativeLayout rootView;

	public final CheckBox checkBox;

	public final RelativeLayout containerLayout;

	public final TextView titleText;

	private CheckItemBinding(RelativeLayout rootView,
			CheckBox checkBox,
			RelativeLayout containerLayout,
			TextView titleText) {
		this.rootView = rootView;
		this.checkBox = checkBox;
		this.containerLayout = containerLayout;
		this.titleText = titleText;
	}

	public RelativeLayout getRootView() {
		return rootView;
	}

	public static CheckItemBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static CheckItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Inflating unattached and then adding manually lets a non-null parent supply layout
		// params while attaching only on request; attachToParent true with a null parent fails
		// with a NullPointerException at addView.
		final View view = inflater.inflate(R.layout.check_item, parent, false);
		if (attachToParent)
			parent.addView(view);

		return bind(view);
	}

	public static CheckItemBinding bind(View view) {
		final CheckBox checkBox;
		final TextView titleText;

		// id is reassigned before each lookup so that a failed lookup names the last id searched:
		// checkBox if it is absent, otherwise titleText.
		int id = R.id.checkBox;
		checkBox = view.findViewById(id);
		if (checkBox != null)
		{
			final RelativeLayout containerLayout = (RelativeLayout) view;

			id = R.id.titleText;
			titleText = view.findViewById(id);
			if (titleText != null)
			{
				return new CheckItemBinding((RelativeLayout) view, checkBox, containerLayout, titleText);
			}
		}

		final String name = view.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(name));
	}
}
