/*
 * An unchecked exception carrying only a message; callers need not declare it.
 */
package ecommerce.plobalapps.shopify.buy3.model;

public final class ModelException extends RuntimeException {
    public ModelException(String message) {
        super(message);
    }
}
