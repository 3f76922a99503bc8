package privaza.android.baselib.model;

/**
 * The shop's settings the app keeps for the session (AppConfig.clientBasicInfo).
 */
public class ClientBasicInfo {

    /**
     * The shop's myshopify domain, sent with the platform requests; empty until it is known.
     */
    private String myshopify_domain = "";

    public String getMyshopify_domain() {
        return myshopify_domain;
    }
}
