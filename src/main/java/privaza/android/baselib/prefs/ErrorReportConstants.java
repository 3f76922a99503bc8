package privaza.android.baselib.prefs;

/**
 * Where an error report comes from: its source, category and subcategory.
 */
public final class ErrorReportConstants {
    public static final String SOURCE = "app";
    public static final String CATEGORY = "app_error";
    public static final String SUBCATEGORY = "android";

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private ErrorReportConstants() {
    }
}
