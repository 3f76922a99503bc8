/*
 * Routes data-binding requests for this module's layouts. A layout id is looked up in a static
 * table, the view's tag is checked against the one known tag, and a match yields an
 * ErrorScreenBindingImpl. getLayoutId does the reverse lookup from tag to layout id.
 * collectDependencies hands back two further mappers, from the androidx base adapters and the
 * baselib package, alongside this one.
 */
package privaza.android.ui;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import privaza.android.ui.bindings.ErrorScreenBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper
{
	// Maps layout resource ids to the internal index used below.
	private static final SparseIntArray layoutIdsByViewId = new SparseIntArray(1);

	static
	{
		layoutIdsByViewId.put(R.layout.error_screen, 1);
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId)
	{
		int localizedLayoutId;
		// SparseIntArray.get returns 0 for an absent key, so any layout other than error_screen
		// falls through to return null; the stored index starts at 1 so it never collides with
		// that default.
		if ((localizedLayoutId = layoutIdsByViewId.get(layoutId)) > 0)
		{
			final Object tag = view.getTag();
			if(tag == null)
				throw new RuntimeException("view must have a tag");

			switch (localizedLayoutId)
			{
				case 1:
				{
					// Only this exact tag string produces a binding; any other non-null tag throws
					// instead of returning null.
					if ("layout/error_screen_0".equals(tag))
						return new ErrorScreenBindingImpl(bindingComponent, view);

					throw new IllegalArgumentException("The tag for error_screen is invalid. Received: " + tag);
				}

			}
		}

		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId)
	{
		if(views == null || views.length == 0)
			return null;

		// A known layout whose first view has no tag throws; every other case, tagged or not,
		// returns null, so no binding is ever built from a view array.
		if (layoutIdsByViewId.get(layoutId) > 0 && views[0].getTag() == null)

			throw new RuntimeException("view must have a tag");
		else
			return null;
	}

	@Override
	public int getLayoutId(String tag)
	{
		return "layout/error_screen_0".equals(tag) ? R.layout.error_screen : 0;
	}

	@Override
	public String convertBrIdToString(int localId)
	{
		// The module's only data-bound layout has no variables: _all is its one property id.
		return localId == 0 ? "_all" : null;
	}

	@Override
	public List<DataBinderMapper> collectDependencies()
	{
		ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		result.add(new privaza.android.baselib.DataBinderMapperImpl());
		return result;
	}
}
