package ecommerce.plobalapps.shopify.buy3.callbacks;

/**
 * Callbacks of the storefront requests.
 */
public final class ApiCallbacks {

    /**
     * Only holds the callback types and is never instantiated.
     */
    private ApiCallbacks() {
    }

    /**
     * Gets either the answer or the error of one request, on the main thread.
     */
    public interface ResponseCallback<T> {
        void onResponse(T response);

        void onError(Throwable e);
    }
}
