/*
 * Finds the notification list, the progress layout and the error views of
 * fragment_pull_notifications once and keeps them so the fragment can show or hide them. Each id
 * is searched in the whole tree, so the error text, button and image need not sit inside
 * errorLayout for their lookups to work. A binding comes from inflate or from bind on an inflated
 * view, and with no variables the data-binding overrides have nothing to do.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import lansaza.android.app.R;

/**
 * Binding of fragment_pull_notifications; the layout has no variables.
 */
public class FragmentPullNotificationsBinding extends ViewDataBinding {

	public final RecyclerView recyclerView;
	public final View progressLayout;
	public final View errorLayout;
	public final TextView errorText;
	public final Button errorButton;
	public final ImageView errorImage;

	/**
	 * A missing id leaves its field null, and a view whose class does not match the field's type
	 * throws ClassCastException here.
	 */
	public FragmentPullNotificationsBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root, 0);
		recyclerView = root.findViewById(R.id.recyclerView);
		progressLayout = root.findViewById(R.id.progressLayout);
		errorLayout = root.findViewById(R.id.errorLayout);
		errorText = root.findViewById(R.id.errorText);
		errorButton = root.findViewById(R.id.errorButton);
		errorImage = root.findViewById(R.id.errorImage);
		root.setTag(null);
		setRootTag(root);
	}

	public static FragmentPullNotificationsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return DataBindingUtil.inflate(inflater, R.layout.fragment_pull_notifications, root, attachToRoot);
	}

	public static FragmentPullNotificationsBinding bind(View view) {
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
}
