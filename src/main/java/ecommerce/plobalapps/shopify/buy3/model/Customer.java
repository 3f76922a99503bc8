/*
 * Models a customer account: identity, contact fields, access token, addresses and past orders.
 * Customer itself is a plain holder whose list fields are final but whose lists are stored as
 * passed in. CustomerAccessToken gives value equality over token and expiry, so two tokens can be
 * compared or used as hash keys. Order is Parcelable, and its Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, including nested lists of LineItem and Fulfillment.
 */
package ecommerce.plobalapps.shopify.buy3.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privaza.android.baselib.model.AddressModel;

public final class Customer {
    public final String id;
    public final String taxPrice;
    public final String subtotalPrice;
    public final String email;
    public String firstName;
    public String lastName;
    /** The shop password of a social sign-in user, as the platform hands it out. */
    public String password;
    public final List<Order> orders;
    public final List<String> tags;
    public CustomerAccessToken customerAccessToken;
    public AddressModel address;
    public String note;

    /**
     * Keeps a list of addresses wrapped in CustomerAddresses, next to the single address field
     * above.
     */
    public CustomerAddresses addresses;


    /**
     * firstName, lastName, password and note are not constructor arguments; they stay null until
     * assigned.
     */
    public Customer(String id, CustomerAccessToken customerAccessToken, String taxPrice, String subtotalPrice, String email, AddressModel address, CustomerAddresses addresses, List<Order> orders, List<String> tags) {
        this.id = id;
        this.customerAccessToken = customerAccessToken;
        this.taxPrice = taxPrice;
        this.subtotalPrice = subtotalPrice;
        this.email = email;
        this.address = address;
        this.addresses = addresses;
        this.orders = orders;
        this.tags = tags;
    }

    public String toString() {
        return "Customer{id='" + this.id + '\'' + ", customerAccessToken=" + this.customerAccessToken + ", taxPrice=" + this.taxPrice + '}';
    }

    /**
     * Wraps the list of addresses so it can be stored and passed as one object.
     */
    public static final class CustomerAddresses {
        public final List<AddressModel> addresses;

        public CustomerAddresses(List<AddressModel> addresses) {
            this.addresses = addresses;
        }
    }

    public static final class CustomerAccessToken {
        public final String accessToken;
        public final Date expiresAt;

        /**
         * @param accessToken the Customer access token.
         * @param expiresAt   expiry date of the token.
         */
        public CustomerAccessToken(String accessToken, Date expiresAt) {
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
        }

        public String toString() {
            return "CustomerAccessToken{address1='" + this.accessToken + '\'' + ", expiresAt='" + this.expiresAt + '\'' + '}';
        }

        /**
         * Two tokens are equal only when both the token string and the expiry date are equal; both
         * fields are dereferenced, so they are expected to be non-null.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CustomerAccessToken)) {
                return false;
            }

            CustomerAccessToken accessToken = (CustomerAccessToken) obj;
            if (!this.accessToken.equals(accessToken.accessToken)) {
                return false;
            }
            return this.expiresAt.equals(accessToken.expiresAt);

        }

        /**
         * Combines the same two fields equals compares (31 × token hash + expiry hash), so equal
         * tokens always hash alike.
         */
        public int hashCode() {
            return (this.accessToken.hashCode() * 31) + this.expiresAt.hashCode();
        }
    }

    /**
     * A past order with its statuses, totals, lines and fulfillments, which can be passed through
     * an Android Parcel.
     */
    public static final class Order implements Parcelable {
        public String financialStatus;
        public String fulfillmentStatus;
        public String cancelReason;

        public Integer orderNumber;
        public String name;
        public Date processedAt;
        public String email;
        public BigDecimal totalPrice;
        public ArrayList<LineItem> lineItems;
        public String phone;
        public String statusUrl;
        public String id;
        public String customerUrl;
        public ArrayList<Fulfillment> fulfillments;
        /** The storefront's global id of the order (id holds its number part). */
        public String graphqlId;


        /**
         * graphqlId is not a constructor argument; it stays null until assigned, but it is written
         * to and read from the parcel.
         */
        public Order(String id, String customerUrl, Integer orderNumber, String name, String statusUrl, Date processedAt, String phone, String email, BigDecimal totalPrice, ArrayList<LineItem> lineItems, String financialStatus, String fulfillmentStatus, String cancelReason, ArrayList<Fulfillment> fulfillments) {

            this.orderNumber = orderNumber;
            this.name = name;
            this.processedAt = processedAt;
            this.email = email;
            this.totalPrice = totalPrice;
            this.lineItems = lineItems;
            this.phone = phone;
            this.statusUrl = statusUrl;
            this.id = id;
            this.customerUrl = customerUrl;
            this.financialStatus = financialStatus;
            this.fulfillmentStatus = fulfillmentStatus;
            this.fulfillments = fulfillments;
            this.cancelReason = cancelReason;
        }

        public String getFinancialStatus() {
            return financialStatus;
        }

        public String getFulfillmentStatus() {
            return fulfillmentStatus;
        }
        public String getCancelReason() {
            return cancelReason;
        }

        public Date getProcessedAt() {
            return processedAt;
        }

        public BigDecimal getTotalPrice() {
            return totalPrice;
        }

        /**
         * Returns the same list as getLineItemList; a change made through one shows in the other.
         */
        public ArrayList<LineItem> getLineItems() {
            return lineItems;
        }

        public ArrayList<LineItem> getLineItemList() {
            return lineItems;
        }

        public ArrayList<Fulfillment> getFulfillmentItemList() {
            return fulfillments;
        }

        public String getOrderStatusUrl() {
            return statusUrl;
        }

        /**
         * Returns the same value as getFulfillmentStatus.
         */
        public String getFulfillmentState() {
            return fulfillmentStatus;
        }

        public void writeToParcel(Parcel parcel, int i) {
            // writeValue stores a type tag with the value, so a null orderNumber survives the
            // round trip; readValue below restores it.
            parcel.writeValue(this.orderNumber);
            parcel.writeString(this.name);
            // A missing date is written as -1, and the reader turns -1 back into null.
            parcel.writeLong(this.processedAt != null ? this.processedAt.getTime() : -1);
            parcel.writeString(this.email);
            parcel.writeString(this.phone);
            parcel.writeSerializable(this.totalPrice);
            // writeTypedList writes a count and then each element's own writeToParcel output; the
            // reader rebuilds each list with that element type's CREATOR.
            parcel.writeTypedList(lineItems);
            parcel.writeTypedList(fulfillments);
            parcel.writeString(statusUrl);
            parcel.writeString(id);
            parcel.writeString(customerUrl);
            parcel.writeString(financialStatus);
            parcel.writeString(fulfillmentStatus);
            parcel.writeString(cancelReason);
            parcel.writeString(graphqlId);
        }

        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
            @Override
            public Order createFromParcel(Parcel parcel) {
                return new Order(parcel);
            }

            @Override
            public Order[] newArray(int i) {
                return new Order[i];
            }
        };

        /**
         * Must read in the same order writeToParcel writes: orderNumber, name, date, email, phone,
         * total, line items, fulfillments, then the strings ending with graphqlId.
         */
        protected Order(Parcel parcel) {
            this.orderNumber = (Integer) parcel.readValue(Integer.class.getClassLoader());
            this.name = parcel.readString();
            long readLong = parcel.readLong();
            this.processedAt = readLong == -1 ? null : new Date(readLong);
            this.email = parcel.readString();
            this.phone = parcel.readString();
            this.totalPrice = (BigDecimal) parcel.readSerializable();
            // createTypedArrayList returns null when a null list was written, so lineItems and
            // fulfillments may be null after unparcelling.
            this.lineItems = parcel.createTypedArrayList(LineItem.CREATOR);
            this.fulfillments = parcel.createTypedArrayList(Fulfillment.CREATOR);
            this.statusUrl = parcel.readString();
            this.id = parcel.readString();
            this.customerUrl = parcel.readString();
            this.financialStatus = parcel.readString();

            this.fulfillmentStatus = parcel.readString();
            this.cancelReason = parcel.readString();
            this.graphqlId = parcel.readString();
        }

    }
}
