/*
 * A holder class with two nested static types. LineItemDiscount is Serializable and keeps its
 * amount as text. ShippingAddress cannot be changed after construction and exposes only getters.
 * CheckoutTask builds a ShippingAddress from an AddressModel, passing its state as province and
 * its pincode as zip.
 */
package ecommerce.plobalapps.shopify.buy3.model;

import java.io.Serializable;

/**
 * Holder of the discount and address types the order and checkout models share.
 */
public class LineItemDiscounts {

    /**
     * One discount allocated to an order line.
     */
    public static class LineItemDiscount implements Serializable {
        /**
         * The amount is kept as the string it was given and is never parsed here.
         */
        public String amount;

        public LineItemDiscount(String amount) {
            this.amount = amount;
        }
    }

    /**
     * A shipping or billing address of a checkout (any part NULLABLE).
     */
    public static class ShippingAddress {
        /**
         * The fields are final, so changing an address means building a new ShippingAddress.
         */
        private final String firstName, lastName, address1, address2, city, province, country, zip, phone;

        /**
         * All nine arguments are strings, so swapping two of them, such as city and province,
         * still compiles; callers must follow this order.
         */
        public ShippingAddress(String firstName, String lastName, String address1, String address2, String city, String province, String country, String zip, String phone) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.address1 = address1;
            this.address2 = address2;
            this.city = city;
            this.province = province;
            this.country = country;
            this.zip = zip;
            this.phone = phone;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getAddress1() {
            return address1;
        }

        public String getAddress2() {
            return address2;
        }

        public String getCity() {
            return city;
        }

        public String getProvince() {
            return province;
        }

        public String getCountry() {
            return country;
        }

        public String getZip() {
            return zip;
        }

        public String getPhone() {
            return phone;
        }
    }
}
