/*
 * Holds only int constants in two classes with private constructors, so nothing is instantiated.
 * The aliases are assigned from the same three resource ids, so an equality test on one alias also
 * matches the others: ACTION_ADD == ADD_TO_CART == ADD_ITEM.
 */
package ecommerce.plobalapps.shopify;

/**
 * Codes of the cart actions and keys of the shop settings. Each is a string resource id, so the code
 * is also the text sent with it. A cart operation and its analytics event share one code
 * (ADD_ITEM = ACTION_ADD = ADD_TO_CART, and so on).
 */
public final class ShopConstants {

    private ShopConstants() {
    }

    public static final class ActionCodes {

        private ActionCodes() {
        }

        public static final int ADD_ITEM = R.string.add;
        public static final int UPDATE_ITEM = R.string.update;
        public static final int REMOVE_ITEM = R.string.remove;
        /**
         * These reuse the three ids above. Comparing ACTION_REMOVE with REMOVE_FROM_CART is true.
         * A truly distinct action needs its own string resource, not another alias.
         */
        public static final int ACTION_ADD = ADD_ITEM;
        public static final int ACTION_UPDATE = UPDATE_ITEM;
        public static final int ACTION_REMOVE = REMOVE_ITEM;
        public static final int ADD_TO_CART = ADD_ITEM;
        public static final int EDIT_CART = UPDATE_ITEM;
        public static final int REMOVE_FROM_CART = REMOVE_ITEM;

        /**
         * Each key is backed by its own key_ string resource, so the keys are distinct ints as
         * well as distinct texts.
         */
        public static final int UNAVAILABLE_ITEM = R.string.key_unavailable_item;
        public static final int CART_ITEM = R.string.key_cart_item;
        public static final int SOURCE_SCREEN = R.string.key_source_screen;
        public static final int SOURCE_PAGE = R.string.key_source_page;
        public static final int SOURCE_TAG_KEY = R.string.key_source_tag;
        public static final int previewCodeKey = R.string.key_preview_code;
        public static final int search_keyword = R.string.key_search_keyword;

        /**
         * Titles of the cart summary rows, turned into text with getString.
         */
        public static final int subtotalTitle = R.string.cart_subtotal_title;
        public static final int discountTitle = R.string.cart_discount_title;
        public static final int taxTitle = R.string.cart_tax_title;
        public static final int extraPrice = R.string.cart_extra_price_title;

        /**
         * Keys of the shop settings sections, such as login, checkout and integrations, each
         * backed by a key_ string resource.
         */
        public static final int behaviourKey = R.string.key_behaviour;
        public static final int loginKey = R.string.key_login;
        public static final int registerKey = R.string.key_register;
        public static final int guestLoginKey = R.string.key_guest_login;
        public static final int checkoutKey = R.string.key_checkout;
        public static final int productListKey = R.string.key_product_list;
        public static final int integrationsKey = R.string.key_integrations;
        public static final int globalScriptKey = R.string.key_global_script;
    }
}
