package privaza.android.baselib.model;

/**
 * The result of a configuration or list request, handed to the screen that asked for it.
 */
public class ConfigModel {

    public ConfigModel() {
    }
}
