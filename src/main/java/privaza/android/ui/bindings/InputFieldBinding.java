/*
 * Binds the input_field layout, whose root is a TextInputLayout containing an EditText with id
 * editText. inflate builds the tree and defers to bind, which returns a holder where rootView and
 * inputLayout are the same object.
 */
package privaza.android.ui.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import privaza.android.ui.R;

public final class InputFieldBinding {
	private final TextInputLayout rootView;

	public final EditText editText;

	public final TextInputLayout inputLayout;

	private InputFieldBinding(TextInputLayout rootView, EditText editText, TextInputLayout inputLayout) {
		this.rootView = rootView;
		this.editText = editText;
		this.inputLayout = inputLayout;
	}

	public TextInputLayout getRootView() {
		return rootView;
	}

	public static InputFieldBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static InputFieldBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Inflated unattached and added to parent only when attachToParent is true; true with a
		// null parent fails at addView.
		final View view = inflater.inflate(R.layout.input_field, parent, false);
		if (attachToParent)
			parent.addView(view);

		return bind(view);
	}

	public static InputFieldBinding bind(View view) {
		final EditText editText;
		final TextInputLayout inputLayout;

		int id = R.id.editText;
		editText = view.findViewById(id);

		if (editText != null)
		{
			// The cast throws ClassCastException if the root is not a TextInputLayout; a missing
			// editText instead reaches the NullPointerException naming that id.
			inputLayout = (TextInputLayout) view;
			return new InputFieldBinding((TextInputLayout) view, editText, inputLayout);
		}

		final String name = view.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(name));
	}
}
