package privaza.android.baselib.prefs;

import java.util.HashMap;

import privaza.android.baselib.model.ClientBasicInfo;

/**
 * The app's shared settings, held statically for the session.
 */
public class AppConfig {

    public static String apiKey = "";

    public static boolean SESSIONVALID = true;

    /** The shop and the buyer's choices. */
    public static ClientBasicInfo clientBasicInfo = new ClientBasicInfo();

    /** Switches of optional features. */
    public static class Features {
        public static boolean isMultiLanguageEnabled = false;
    }

    /** The checkout being paid: its id, its web address and the attributes sent with it. */
    public static String checkoutId = "";
    public static String checkoutUrl = "";
    public static HashMap<String, String> checkoutAttributes = new HashMap<>();
    /** Set once a checkout is known to be completed. */
    public static boolean isCheckoutCompleted = false;

    /**
     * The recommendation service's endpoint and the authorization header it takes.
     */
    public static class ApiParams {
        public static String url = "";
        public static String tokenParam = "";
    }

    /** LimeSpot recommendations: whether the shop has them, and the token the app holds. */
    public static class LimeSpot {
        public boolean isEnabled;
        public String token;
        public boolean isFetching;
    }

    public static LimeSpot limespot = new LimeSpot();

    /**
     * Cart sync with the platform backend: whether it is on, the prefs key of the last quantity
     * change, and whether the cart was just cleared.
     */
    public static class CartState {
        public static boolean isCartSyncEnabled = false;
        public static final String LAST_CART_ITEM_QTY_CHANGE = "last_cart_item_qty_change";
        public static boolean isCartCleared = false;
    }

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
