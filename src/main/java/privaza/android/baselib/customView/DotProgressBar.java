package privaza.android.baselib.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The app's busy indicator: shown while something loads, hidden when it is done.
 */
public class DotProgressBar extends ProgressBar {

    public DotProgressBar(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor for an XML tag, so it is needed for use
     * in layouts.
     */
    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
