/*
 * Gives the settings screen its notification switch, found once in the inflated fragment_settings
 * tree. The layout binds no variables, so the data-binding overrides are empty and the switch only
 * changes when code sets it.
 */
package lansaza.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import lansaza.android.app.R;

/**
 * Binding of fragment_settings; the layout has no variables.
 */
public class FragmentSettingsBinding extends ViewDataBinding {

	public final SwitchCompat notificationSwitch;

	public FragmentSettingsBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root, 0);
		// This gives null if the id is missing, and throws ClassCastException if the view under
		// notificationSwitch is not a SwitchCompat.
		notificationSwitch = root.findViewById(R.id.notificationSwitch);
		root.setTag(null);
		setRootTag(root);
	}

	public static FragmentSettingsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return DataBindingUtil.inflate(inflater, R.layout.fragment_settings, root, attachToRoot);
	}

	public static FragmentSettingsBinding bind(View view) {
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
