// Stand-in for the Shopify Buy SDK's GraphError (com.shopify.mobilebuysdk:buy3), which no reachable
// registry serves: a failed call to the storefront.
package com.shopify.buy3;

public abstract class GraphError extends Exception {

    GraphError(String message) {
        super(message);
    }

    /** The storefront answered with an HTTP error status. */
    public static class HttpError extends GraphError {
        private final int statusCode;

        public HttpError(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
