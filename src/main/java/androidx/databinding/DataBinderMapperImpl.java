package androidx.databinding;

/**
 * The mapper DataBindingUtil loads: it merges the mappers of the app's modules.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /**
     * Both modules' mappers are added, so layouts from either module resolve through this one
     * mapper.
     */
    DataBinderMapperImpl() {
        addMapper(new lansaza.android.app.DataBinderMapperImpl());
        addMapper(new privaza.android.ui.DataBinderMapperImpl());
    }
}
