/*
 * Base binding type for the error screen. It holds the screen's seven views as public final
 * fields, set once in the constructor, and passes the component, root and local field count on to
 * ViewDataBinding; ErrorScreenBindingImpl supplies the views from its mapped array.
 */
package privaza.android.ui.bindings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class AbstractErrorScreenBinding extends ViewDataBinding
{
	public final TextView titleView;

	public final ImageView iconView;

	public final RelativeLayout contentLayout;

	public final ImageView closeIcon;

	public final Button retryButton;

	public final TextView messageView;

	public final RelativeLayout buttonLayout;

	/**
	 * Arguments are stored as given, with no null checks; the only subclass shown passes 0 for
	 * localFieldCount.
	 */
	protected AbstractErrorScreenBinding(Object bindingComponent, View root, int localFieldCount,
			TextView titleView,
			ImageView iconView,
			RelativeLayout contentLayout,
			ImageView closeIcon,
			Button retryButton,
			TextView messageView,
			RelativeLayout buttonLayout)
	{
		super(bindingComponent, root, localFieldCount);
		this.titleView = titleView;
		this.iconView = iconView;
		this.contentLayout = contentLayout;
		this.closeIcon = closeIcon;
		this.retryButton = retryButton;
		this.messageView = messageView;
		this.buttonLayout = buttonLayout;
	}
}
