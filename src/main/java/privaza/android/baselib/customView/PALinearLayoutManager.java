package privaza.android.baselib.customView;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical list layout of the app's paged lists.
 */
public class PALinearLayoutManager extends LinearLayoutManager {

    public PALinearLayoutManager(Context context) {
        // This constructor gives a vertical list that is not reversed.
        super(context);
    }
}
