package privaza.android.baselib.listeners;

import android.view.View;

/**
 * Told which row of a list was tapped.
 */
public interface RecyclerViewClickListener {
    /**
     * position is the tapped row's place in the list, and view is the view that was tapped.
     */
    void onClicked(View view, int position);
}
