package privaza.android.baselib.model;

/**
 * The shop the app is built for and the buyer's choices: domain, app id, image style, currency and
 * shipping country (NULLABLE but the domain and app id).
 */
public class ClientBasicInfo {

    public String myshopify_domain = "";
    public String app_id = "";
    public ImageConfigModel imageConfigModel;
    public Currency selectedCurrency;
    public String shippingCountryCode;
    public Language selectedLanguage;
    /** The home screen's layout, "3" or "7" (the configuration's menu_type). */
    public String menu_type = "";

    public String getMenu_type() {
        return menu_type;
    }

    /** A language the buyer can pick, by its country code. */
    public static class Language {
        public String country_code;
    }

    /** A currency the buyer can pick, with the country it is priced for. */
    public static class Currency {
        private final String countryCode;

        public Currency(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
