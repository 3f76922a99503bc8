package privaza.android.baselib;

/**
 * Bindable property ids of the baselib module (its BR): notifyPropertyChanged of the observable
 * models names them, and the bindings of the layouts with those variables use the same values.
 */
public class PropertyIds {
    /**
     * Each value is an index into PROPERTY_NAMES of DataBinderMapperImpl, and _all (0) means every
     * property changed. A new id needs its name added there at the same index.
     */
    public static final int _all = 0;
    public static final int selected_date = 1;
    public static final int selected_display_date = 2;
    public static final int selected_time = 3;
    public static final int timeListArrayList = 4;
    public static final int url = 5;
}
