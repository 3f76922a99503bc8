package privaza.android.baselib.prefs;

import privaza.android.baselib.model.ClientBasicInfo;

/**
 * The app's shared settings, held statically for the session.
 */
public class AppConfig {

    public static String apiKey = "";

    public static boolean SESSIONVALID = true;

    public static ClientBasicInfo clientBasicInfo = new ClientBasicInfo();

    /**
     * The platform backend: its base URL (ending in "/") and the token it handed out.
     */
    public static class ServerConfig {
        public static String baseUrl = "";
        public static String accessToken = "";
    }

    /**
     * SecurePrefs key of the product-review endpoint's URL (a shop-configuration entry).
     */
    public static class UrlParams {
        public static final String baseUrl = "review_base_url";
    }
}
