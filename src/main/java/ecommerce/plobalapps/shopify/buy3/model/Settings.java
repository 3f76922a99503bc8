package ecommerce.plobalapps.shopify.buy3.model;

/**
 * Shop settings held in Checkout's static field.
 */
public class Settings {


    public String shopDomain;
    /**
     * Boolean, so it may be null, and unboxing a null into a boolean throws.
     */
    public Boolean cartEnabled;

    public boolean isSandboxMode() {
        return sandboxMode;
    }


    /**
     * Whether or not to use the Sandbox Mode
     *
     * @param sandboxMode the sandboxMode
     */
    public void setSandboxMode(boolean sandboxMode) {
        // The setters only assign. Writing the public fields directly has the same effect.
        this.sandboxMode = sandboxMode;
    }

    /**
     * Public fields, so the setters here are not the only way to change them.
     */
    public boolean sandboxMode;

    public boolean debugLogging;
    /**
     * Whether or not to enable debug logging
     *
     * @param debugLogging the debugLogging
     */
    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }


    /**
     * Questo è API key
     */
    public String apiKey;

    /**
     * sandboxMode and debugLogging start false; cartEnabled may be null.
     */
    public Settings(String shopDomainLocal,Boolean cartEnabled ,String apiKeyLocal) {
        this.shopDomain = shopDomainLocal;
        this.cartEnabled = cartEnabled;
        // apiKey is kept as passed, null included.
        this.apiKey = apiKeyLocal;
    }

}
