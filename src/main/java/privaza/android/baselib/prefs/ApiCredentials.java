package privaza.android.baselib.prefs;

/**
 * The app's id on the platform backend, sent with its requests.
 */
public class ApiCredentials {
    /**
     * Both start empty. Nothing here checks that they were set before a request.
     */
    public static String app_id = "";
    public static String api_key = "";
}
