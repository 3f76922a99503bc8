package privaza.android.baselib;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Data-binding mapper of the baselib module: it has no data-bound layouts of its own, so it binds
 * nothing and only names its bindable properties.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * The index is the property id from PropertyIds, so id 5 gives "url". Reordering either side
     * mislabels properties.
     */
    private static final String[] PROPERTY_NAMES = {
            "_all", "selected_date", "selected_display_date", "selected_time", "timeListArrayList", "url"};

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // No view binds here, whatever layoutId is.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Returns 0 for every tag, because no layout is known.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Ids outside 0..5 give null rather than throwing.
        return localId >= 0 && localId < PROPERTY_NAMES.length ? PROPERTY_NAMES[localId] : null;
    }
}
