package privaza.android.baselib.prefs;

import java.util.HashMap;

import privaza.android.baselib.model.ClientBasicInfo;
import privaza.android.baselib.model.ProductListingConfigModel;

/**
 * The app's shared settings, held statically for the session.
 */
public class AppConfig {

    /**
     * Empty until set. All of this is static, so it is shared by every screen and thread for the
     * process's life.
     */
    public static String apiKey = "";

    /**
     * Starts true, so a session counts as valid until something sets this to false.
     */
    public static boolean SESSIONVALID = true;

    /** The shop and the buyer's choices. */
    public static ClientBasicInfo clientBasicInfo = new ClientBasicInfo();

    /** Which prices a product list shows (NULLABLE: all of them). */
    public static ProductListingConfigModel productListingConfig;

    /** The signed-in customer's session. */
    public static class SessionConfig {
        public static boolean isShopifyLogin = false;
    }

    /** Whether adding to the favourites asks the user to sign in first. */
    public static class Favorites {
        public static boolean loginRequired = false;
    }

    /** Whether prices show in the shop's money format. */
    public static class MoneyFormat {
        public boolean enabled;
    }

    /**
     * enabled is an instance field, so replacing this object resets it to false.
     */
    public static MoneyFormat moneyFormat = new MoneyFormat();

    /**
     * The cart: the discount code applied to it, whether it is due a refresh, whether to warn
     * before its coupon is removed, and whether its checkout changed or completed.
     */
    public static String applied_coupon_code = "";
    public static boolean shouldRefreshCart = false;
    public static boolean showCouponWarning = true;
    public static boolean isCheckoutUpdated = false;
    public static boolean isCheckoutCompleted = false;

    /** Switches of optional features. */
    public static class Features {
        public static boolean isMultiLanguageEnabled = false;
    }

    /** The checkout being paid: its id, its web address and the attributes sent with it. */
    public static String checkoutId = "";
    public static String checkoutUrl = "";
    /**
     * A plain HashMap with no locking. Writes from several threads need outside synchronisation.
     */
    public static HashMap<String, String> checkoutAttributes = new HashMap<>();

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

    /**
     * Replacing this object resets isEnabled, token and isFetching together.
     */
    public static LimeSpot limespot = new LimeSpot();

    /**
     * Cart sync with the platform backend: whether it is on, the prefs key of the last quantity
     * change, and whether the cart was just cleared.
     */
    public static class CartState {
        public static boolean isCartSyncEnabled = false;
        /**
         * This is a prefs key name, not a stored value.
         */
        public static final String LAST_CART_ITEM_QTY_CHANGE = "last_cart_item_qty_change";
        public static boolean isCartCleared = false;
    }

    /**
     * The platform backend: its base URL (ending in "/") and the token it handed out.
     */
    public static class ServerConfig {
        /**
         * AnalyticsTracker appends "api/mobile/events" to it, so it must end in "/". While it is
         * empty, events are not sent.
         */
        public static String baseUrl = "";
        public static String accessToken = "";
    }

    /**
     * SecurePrefs key of the product-review endpoint's URL (a shop-configuration entry).
     */
    public static class UrlParams {
        /**
         * This is the prefs key under which the URL is stored, not the URL itself.
         */
        public static final String baseUrl = "review_base_url";
    }
}
