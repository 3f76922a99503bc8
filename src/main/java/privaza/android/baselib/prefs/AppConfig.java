package privaza.android.baselib.prefs;

/**
 * The app's shared settings, held statically for the session.
 */
public class AppConfig {

    public static String apiKey = "";

    public static boolean SESSIONVALID = true;

    /**
     * The platform backend: its base URL (ending in "/") and the token it handed out.
     */
    public static class ServerConfig {
        public static String baseUrl = "";
        public static String accessToken = "";
    }
}
