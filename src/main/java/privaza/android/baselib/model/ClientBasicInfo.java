package privaza.android.baselib.model;

/**
 * The shop the app is built for and the buyer's choices: domain, app id, image style, currency and
 * shipping country (NULLABLE but the domain and app id).
 */
public class ClientBasicInfo {

    /**
     * The domain, app id, app key and currency start as "" rather than null. The other reference
     * fields start null.
     */
    public String myshopify_domain = "";
    public String app_id = "";
    public ImageConfigModel imageConfigModel;
    /**
     * Null until a currency is picked.
     */
    public Currency selectedCurrency;
    public String shippingCountryCode;
    public Language selectedLanguage;
    /** The app's key on the platform, the shop's own currency, and whether this is the platform's preview app. */
    public String app_key = "";
    public String currency = "";
    /**
     * Read through is_preview_app(); it is false unless set.
     */
    public boolean preview_app;

    public boolean is_preview_app() {
        return preview_app;
    }

    public ImageConfigModel getImageConfigModel() {
        return imageConfigModel;
    }

    public Language getSelectedLanguage() {
        return selectedLanguage;
    }

    public String getMyshopify_domain() {
        return myshopify_domain;
    }

    /** The home screen's layout, "3" or "7" (the configuration's menu_type). */
    public String menu_type = "";

    public String getMenu_type() {
        return menu_type;
    }

    /** A language the buyer can pick, by its country code. */
    public static class Language {
        public String country_code;

        public String getCountry_code() {
            return country_code;
        }
    }

    /** A currency the buyer can pick, with the country it is priced for. */
    public static class Currency {
        private final String countryCode;
        public String currency_code;

        /**
         * The country is fixed at construction, while currency_code stays mutable.
         */
        public Currency(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
