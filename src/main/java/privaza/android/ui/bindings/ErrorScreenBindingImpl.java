/*
 * Concrete data binding for the error_screen layout, which declares no variables. The constructor
 * maps the tagged view tree into a seven-slot array, passes its entries to
 * AbstractErrorScreenBinding, then marks everything dirty. executeBindings only clears the dirty
 * flags, since there is nothing to bind, and every read or write of dirtyFlags holds the instance
 * lock.
 */
package privaza.android.ui.bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import privaza.android.ui.R;

public class ErrorScreenBindingImpl extends AbstractErrorScreenBinding
{
	private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

	private static final SparseIntArray viewsWithIds;

	static
	{
		// Each id maps to its slot in the array returned by mapBindings; slot 0 is not listed here
		// and is cast to buttonLayout below.
		viewsWithIds = new SparseIntArray();
		viewsWithIds.put(R.id.iconView, 1);
		viewsWithIds.put(R.id.contentLayout, 2);
		viewsWithIds.put(R.id.closeIcon, 3);
		viewsWithIds.put(R.id.messageView, 4);
		viewsWithIds.put(R.id.titleView, 5);
		viewsWithIds.put(R.id.retryButton, 6);
	}

	private long dirtyFlags = -1L;

	public ErrorScreenBindingImpl(DataBindingComponent bindingComponent, View root)
	{
		// 7 is the array size: slot 0 plus the six ids registered above.
		this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includedLayouts, viewsWithIds));
	}

	private ErrorScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] objects)
	{
		super(bindingComponent, root, 0,
				(android.widget.TextView) objects[5],
				(android.widget.ImageView) objects[1],
				(android.widget.RelativeLayout) objects[2],
				(android.widget.ImageView) objects[3],
				(android.widget.Button) objects[6],
				(android.widget.TextView) objects[4],
				(android.widget.RelativeLayout) objects[0]);
		// The mapped view's tag is cleared, then setRootTag tags the root with this binding so it
		// can be found from the view.
		this.buttonLayout.setTag(null);
		setRootTag(root);
		invalidateAll();
	}

	@Override
	public void invalidateAll()
	{
		synchronized (this)
		{
			// 0x1 is the single dirty bit and replaces the initial -1; hasPendingBindings reports
			// true until executeBindings resets it to 0.
			dirtyFlags = 0x1L;
		}
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings()
	{
		synchronized (this)
		{
			return dirtyFlags != 0;
		}
	}

	@Override
	public boolean setVariable(int variableId, Object variable)
	{
		// The layout declares no variables.
		return false;
	}

	@Override
	protected void executeBindings()
	{
		synchronized (this)
		{
			dirtyFlags = 0;
		}
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}
}
