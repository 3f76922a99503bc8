package ecommerce.plobalapps.shopify.buy3.util;

import java.util.List;

/**
 * Argument checks for the storefront models: each throws with the given message.
 */
public final class CollectionChecks {

    private CollectionChecks() {
    }

    /**
     * Returns the value so the check can sit inside an expression.
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }

    /**
     * A null list fails the same way as an empty one.
     */
    public static void checkNotEmpty(List<?> list, String message) {
        if (list == null || list.isEmpty()) throw new IllegalArgumentException(message);
    }
}
