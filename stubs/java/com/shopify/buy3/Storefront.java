// Stand-in for the Shopify Buy SDK's Storefront (com.shopify.mobilebuysdk:buy3), which no reachable
// registry serves: only the types and members the project's code uses. A query or mutation is built
// with Storefront.query / Storefront.mutation and run by GraphClient against the in-memory storefront
// (StorefrontServer). Selections only run their nested definitions: responses carry every field. The
// arguments that shape a response (image transform, metafield identifiers) are kept for the operation.
package com.shopify.buy3;

import com.shopify.graphql.support.Directive;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Input;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds queries and mutations for GraphClient to run against StorefrontServer instead of the
 * storefront's GraphQL endpoint. Storefront.query and Storefront.mutation each create one root
 * with a fresh args map, and every selection nested beneath that root writes into the same map.
 * Each root field method adds an entry to the root's ops, keyed by the field name: a function that
 * GraphClient calls with StorefrontServer. GraphClient copies those results into the data map of a
 * QueryRoot or Mutation, and each typed getter reads back the entry under its own field name.
 */
public class Storefront {

    public static MutationQuery mutation(MutationQueryDefinition definition) {
        MutationQuery query = new MutationQuery();
        definition.define(query);
        return query;
    }

    public static QueryRootQuery query(QueryRootQueryDefinition definition) {
        QueryRootQuery query = new QueryRootQuery();
        definition.define(query);
        return query;
    }

    public enum CartErrorCode {
        INVALID,
        LESS_THAN,
        INVALID_MERCHANDISE_LINE,
        MERCHANDISE_OUT_OF_STOCK,
        MISSING_DISCOUNT_CODE,
        MISSING_NOTE,
        UNKNOWN_VALUE
    }

    public enum CustomerErrorCode { UNIDENTIFIED_CUSTOMER, TAKEN }

    public enum CropRegion { CENTER }

    public enum CountryCode {
        AD, AE, AF, AG, AI, AL, AM, AO, AQ, AR, AS, AT, AU, AW, AX, AZ, BA, BB, BD, BE, BF, BG, BH, BI, BJ, BL, BM,
        BN, BO, BQ, BR, BS, BT, BV, BW, BY, BZ, CA, CC, CD, CF, CG, CH, CI, CK, CL, CM, CN, CO, CR, CU, CV, CW, CX,
        CY, CZ, DE, DJ, DK, DM, DO, DZ, EC, EE, EG, EH, ER, ES, ET, FI, FJ, FK, FM, FO, FR, GA, GB, GD, GE, GF, GG,
        GH, GI, GL, GM, GN, GP, GQ, GR, GS, GT, GU, GW, GY, HK, HM, HN, HR, HT, HU, ID, IE, IL, IM, IN, IO, IQ, IR,
        IS, IT, JE, JM, JO, JP, KE, KG, KH, KI, KM, KN, KP, KR, KW, KY, KZ, LA, LB, LC, LI, LK, LR, LS, LT, LU, LV,
        LY, MA, MC, MD, ME, MF, MG, MH, MK, ML, MM, MN, MO, MP, MQ, MR, MS, MT, MU, MV, MW, MX, MY, MZ, NA, NC, NE,
        NF, NG, NI, NL, NO, NP, NR, NU, NZ, OM, PA, PE, PF, PG, PH, PK, PL, PM, PN, PR, PS, PT, PW, PY, QA, RE, RO,
        RS, RU, RW, SA, SB, SC, SD, SE, SG, SH, SI, SJ, SK, SL, SM, SN, SO, SR, SS, ST, SV, SX, SY, SZ, TC, TD, TF,
        TG, TH, TJ, TK, TL, TM, TN, TO, TR, TT, TV, TW, TZ, UA, UG, UM, US, UY, UZ, VA, VC, VE, VG, VI, VN, VU, WF,
        WS, YE, YT, ZA, ZM, ZW;

        /** Null for a null or unknown code, so callers can leave the country out. */
        public static CountryCode fromGraphQl(String value) {
            if (value == null) return null;
            try {
                // Upper-casing lets a lower-case code such as "us" match here, whereas the SDK's
                // generated enum matches only the exact GraphQL string.
                return valueOf(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                // The SDK's enum answers an unrecognised code with UNKNOWN_VALUE; this enum has no
                // such constant, so the caller gets null.
                return null;
            }
        }
    }

    // ---- query definitions

    public interface MutationQueryDefinition { void define(MutationQuery q); }
    public interface QueryRootQueryDefinition { void define(QueryRootQuery q); }
    public interface NodeQueryDefinition { void define(NodeQuery q); }
    public interface CartQueryDefinition { void define(CartQuery q); }
    public interface CartLineQueryDefinition { void define(CartLineQuery q); }
    public interface ProductVariantQueryDefinition { void define(ProductVariantQuery q); }
    public interface ProductQueryDefinition { void define(ProductQuery q); }
    public interface ImageQueryDefinition { void define(ImageQuery q); }
    public interface MoneyV2QueryDefinition { void define(MoneyV2Query q); }
    public interface SelectedOptionQueryDefinition { void define(SelectedOptionQuery q); }
    public interface CartUserErrorQueryDefinition { void define(CartUserErrorQuery q); }
    public interface CartCreatePayloadQueryDefinition { void define(CartCreatePayloadQuery q); }
    public interface CartLinesAddPayloadQueryDefinition { void define(CartLinesAddPayloadQuery q); }
    public interface CartLinesUpdatePayloadQueryDefinition { void define(CartLinesUpdatePayloadQuery q); }
    public interface CartLinesRemovePayloadQueryDefinition { void define(CartLinesRemovePayloadQuery q); }
    public interface CartBuyerIdentityUpdatePayloadQueryDefinition { void define(CartBuyerIdentityUpdatePayloadQuery q); }
    public interface CartDiscountCodesUpdatePayloadQueryDefinition { void define(CartDiscountCodesUpdatePayloadQuery q); }
    public interface CartNoteUpdatePayloadQueryDefinition { void define(CartNoteUpdatePayloadQuery q); }
    public interface CartAttributesUpdatePayloadQueryDefinition { void define(CartAttributesUpdatePayloadQuery q); }
    public interface CustomerAccessTokenCreatePayloadQueryDefinition { void define(CustomerAccessTokenCreatePayloadQuery q); }
    public interface CustomerCreatePayloadQueryDefinition { void define(CustomerCreatePayloadQuery q); }
    public interface OrderQueryDefinition { void define(OrderQuery q); }
    public interface OrderLineItemQueryDefinition { void define(OrderLineItemQuery q); }
    public interface CustomerQueryDefinition { void define(CustomerQuery q); }
    public interface OrderConnectionQueryDefinition { void define(OrderConnectionQuery q); }
    public interface OrderEdgeQueryDefinition { void define(OrderEdgeQuery q); }
    public interface PageInfoQueryDefinition { void define(PageInfoQuery q); }

    /** A selection; args is shared by every selection of one operation. */
    static class Query {
        final Map<String, Object> args;

        Query(Map<String, Object> args) {
            this.args = args;
        }
    }

    public static class MutationQuery extends Query {
        final Map<String, Function<StorefrontServer, Object>> ops = new LinkedHashMap<>();

        MutationQuery() {
            super(new HashMap<>());
        }

        public MutationQuery cartCreate(CartInput input, CartCreatePayloadQueryDefinition d) {
            d.define(new CartCreatePayloadQuery(args));
            // The payload selection runs here, but the lambda reads input only when GraphClient
            // runs ops, so changes made to input before the call are still seen; the SDK writes
            // the input into the query text at this point.
            ops.put("cartCreate", s -> s.cartCreate(input));
            return this;
        }

        public MutationQuery cartLinesAdd(ID cartId, List<CartLineInput> lines, CartLinesAddPayloadQueryDefinition d) {
            d.define(new CartLinesAddPayloadQuery(args));
            ops.put("cartLinesAdd", s -> s.cartLinesAdd(cartId, lines));
            return this;
        }

        public MutationQuery cartLinesUpdate(ID cartId, List<CartLineUpdateInput> lines, CartLinesUpdatePayloadQueryDefinition d) {
            d.define(new CartLinesUpdatePayloadQuery(args));
            ops.put("cartLinesUpdate", s -> s.cartLinesUpdate(cartId, lines));
            return this;
        }

        public MutationQuery cartLinesRemove(ID cartId, List<ID> lineIds, CartLinesRemovePayloadQueryDefinition d) {
            d.define(new CartLinesRemovePayloadQuery(args));
            ops.put("cartLinesRemove", s -> s.cartLinesRemove(cartId, lineIds));
            return this;
        }

        public MutationQuery cartBuyerIdentityUpdate(ID cartId, CartBuyerIdentityInput input, CartBuyerIdentityUpdatePayloadQueryDefinition d) {
            d.define(new CartBuyerIdentityUpdatePayloadQuery(args));
            ops.put("cartBuyerIdentityUpdate", s -> s.cartBuyerIdentityUpdate(cartId, input));
            return this;
        }

        public MutationQuery cartDiscountCodesUpdate(ID cartId, CartDiscountCodesUpdateArgumentsDefinition a, CartDiscountCodesUpdatePayloadQueryDefinition d) {
            CartDiscountCodesUpdateArguments arguments = new CartDiscountCodesUpdateArguments();
            a.define(arguments);
            d.define(new CartDiscountCodesUpdatePayloadQuery(args));
            ops.put("cartDiscountCodesUpdate", s -> s.cartDiscountCodesUpdate(cartId, arguments.codes));
            return this;
        }

        public MutationQuery cartNoteUpdate(ID cartId, String note, CartNoteUpdatePayloadQueryDefinition d) {
            d.define(new CartNoteUpdatePayloadQuery(args));
            ops.put("cartNoteUpdate", s -> s.cartNoteUpdate(cartId, note));
            return this;
        }

        public MutationQuery cartAttributesUpdate(List<AttributeInput> attributes, ID cartId, CartAttributesUpdatePayloadQueryDefinition d) {
            d.define(new CartAttributesUpdatePayloadQuery(args));
            ops.put("cartAttributesUpdate", s -> s.cartAttributesUpdate(cartId, attributes));
            return this;
        }

        public MutationQuery customerAccessTokenCreate(CustomerAccessTokenCreateInput input, CustomerAccessTokenCreatePayloadQueryDefinition d) {
            d.define(new CustomerAccessTokenCreatePayloadQuery(args));
            ops.put("customerAccessTokenCreate", s -> s.customerAccessTokenCreate(input));
            return this;
        }

        public MutationQuery customerCreate(CustomerCreateInput input, CustomerCreatePayloadQueryDefinition d) {
            d.define(new CustomerCreatePayloadQuery(args));
            ops.put("customerCreate", s -> s.customerCreate(input));
            return this;
        }

        public interface CartDiscountCodesUpdateArgumentsDefinition { void define(CartDiscountCodesUpdateArguments a); }

        public static class CartDiscountCodesUpdateArguments {
            List<String> codes;

            public CartDiscountCodesUpdateArguments discountCodes(List<String> value) {
                codes = value;
                return this;
            }
        }
    }

    public static class QueryRootQuery extends Query {
        final Map<String, Function<StorefrontServer, Object>> ops = new LinkedHashMap<>();

        QueryRootQuery() {
            super(new HashMap<>());
        }

        public QueryRootQuery cart(ID id, CartQueryDefinition d) {
            d.define(new CartQuery(args));
            ops.put("cart", s -> s.cart(id));
            return this;
        }

        public QueryRootQuery node(ID id, NodeQueryDefinition d) {
            d.define(new NodeQuery(args));
            ops.put("node", s -> s.node(id));
            return this;
        }

        public QueryRootQuery customer(String customerAccessToken, CustomerQueryDefinition d) {
            d.define(new CustomerQuery(args));
            ops.put("customer", s -> s.customer(customerAccessToken));
            return this;
        }

        public QueryRootQuery nodes(List<ID> ids, NodeQueryDefinition d) {
            d.define(new NodeQuery(args));
            ops.put("nodes", s -> {
                List<Node> nodes = new ArrayList<>();
                for (ID id : ids) nodes.add(s.node(id));
                return nodes;
            });
            return this;
        }
    }

    public static class NodeQuery extends Query {
        NodeQuery(Map<String, Object> args) { super(args); }

        public NodeQuery onProduct(ProductQueryDefinition d) { d.define(new ProductQuery(args)); return this; }
        public NodeQuery onProductVariant(ProductVariantQueryDefinition d) { d.define(new ProductVariantQuery(args)); return this; }
        public NodeQuery onOrder(OrderQueryDefinition d) { d.define(new OrderQuery(args)); return this; }
    }

    public static class CartQuery extends Query {
        CartQuery(Map<String, Object> args) { super(args); }

        public CartQuery id() { return this; }
        public CartQuery checkoutUrl() { return this; }
        public CartQuery note() { return this; }
        public CartQuery attributes() { return this; }
        public CartQuery cost() { return this; }
        public CartQuery discountCodes() { return this; }
        public CartQuery buyerIdentity() { return this; }
        public CartQuery lines(CartLineQueryDefinition d) { d.define(new CartLineQuery(args)); return this; }
    }

    public static class CartLineQuery extends Query {
        CartLineQuery(Map<String, Object> args) { super(args); }

        public CartLineQuery id() { return this; }
        public CartLineQuery quantity() { return this; }
        public CartLineQuery attributes() { return this; }
        public CartLineQuery cost() { return this; }
        public CartLineQuery discountAllocations() { return this; }
        public CartLineQuery sellingPlanAllocation() { return this; }
        public CartLineQuery merchandise(ProductVariantQueryDefinition d) { d.define(new ProductVariantQuery(args)); return this; }
    }

    public static class ProductVariantQuery extends Query {
        ProductVariantQuery(Map<String, Object> args) { super(args); }

        public ProductVariantQuery title() { return this; }
        public ProductVariantQuery sku() { return this; }
        public ProductVariantQuery availableForSale() { return this; }
        public ProductVariantQuery quantityAvailable() { return this; }
        public ProductVariantQuery price(MoneyV2QueryDefinition d) { d.define(new MoneyV2Query()); return this; }
        public ProductVariantQuery compareAtPrice(MoneyV2QueryDefinition d) { d.define(new MoneyV2Query()); return this; }
        public ProductVariantQuery image(ImageQueryDefinition d) { d.define(new ImageQuery(args)); return this; }
        public ProductVariantQuery product(ProductQueryDefinition d) { d.define(new ProductQuery(args)); return this; }
        public ProductVariantQuery selectedOptions(SelectedOptionQueryDefinition d) { d.define(new SelectedOptionQuery()); return this; }
    }

    public static class ProductQuery extends Query {
        ProductQuery(Map<String, Object> args) { super(args); }

        public ProductQuery title() { return this; }
        public ProductQuery productType() { return this; }
        public ProductQuery vendor() { return this; }
        public ProductQuery handle() { return this; }
        public ProductQuery images(ImageQueryDefinition d) { d.define(new ImageQuery(args)); return this; }
        public ProductQuery variants(ProductVariantQueryDefinition d) { d.define(new ProductVariantQuery(args)); return this; }

        /** Only the metafields named here are answered, in this order (null where a product has none). */
        public ProductQuery metafields(List<HasMetafieldsIdentifier> identifiers) {
            // The identifiers go into the map shared by the whole operation under one key, so a
            // later metafields call anywhere in the same query replaces them; the SDK writes each
            // field's arguments into the query text separately.
            args.put("metafields", identifiers);
            return this;
        }
    }

    public static class ImageQuery extends Query {
        ImageQuery(Map<String, Object> args) { super(args); }

        public ImageQuery id() { return this; }
        public ImageQuery altText() { return this; }
        public ImageQuery url() { return this; }

        public ImageQuery url(UrlArgumentsDefinition d) {
            UrlArguments arguments = new UrlArguments();
            d.define(arguments);
            // The transform is stored under one key for the whole operation, so a second url(...)
            // with a different transform in the same query overwrites the first, where the SDK
            // keeps one per field.
            args.put("transform", arguments.transform);
            return this;
        }

        public interface UrlArgumentsDefinition { void define(UrlArguments a); }

        public static class UrlArguments {
            ImageTransformInput transform;

            public UrlArguments transform(ImageTransformInput value) {
                transform = value;
                return this;
            }
        }
    }

    public static class MoneyV2Query {
        public MoneyV2Query amount() { return this; }
        public MoneyV2Query currencyCode() { return this; }
    }

    public static class SelectedOptionQuery {
        public SelectedOptionQuery name() { return this; }
        public SelectedOptionQuery value() { return this; }
    }

    public static class CartUserErrorQuery {
        public CartUserErrorQuery message() { return this; }
        public CartUserErrorQuery code() { return this; }
        public CartUserErrorQuery field() { return this; }
    }

    /** The selections every cart mutation payload shares. */
    public static class CartPayloadQuery extends Query {
        CartPayloadQuery(Map<String, Object> args) { super(args); }

        public CartPayloadQuery cart(CartQueryDefinition d) { d.define(new CartQuery(args)); return this; }
        public CartPayloadQuery userErrors(CartUserErrorQueryDefinition d) { d.define(new CartUserErrorQuery()); return this; }
    }

    public static class CartCreatePayloadQuery extends CartPayloadQuery { CartCreatePayloadQuery(Map<String, Object> a) { super(a); } }
    public static class CartLinesAddPayloadQuery extends CartPayloadQuery { CartLinesAddPayloadQuery(Map<String, Object> a) { super(a); } }
    public static class CartLinesUpdatePayloadQuery extends CartPayloadQuery { CartLinesUpdatePayloadQuery(Map<String, Object> a) { super(a); } }
    public static class CartLinesRemovePayloadQuery extends CartPayloadQuery { CartLinesRemovePayloadQuery(Map<String, Object> a) { super(a); } }
    public static class CartBuyerIdentityUpdatePayloadQuery extends CartPayloadQuery { CartBuyerIdentityUpdatePayloadQuery(Map<String, Object> a) { super(a); } }
    public static class CartDiscountCodesUpdatePayloadQuery extends CartPayloadQuery { CartDiscountCodesUpdatePayloadQuery(Map<String, Object> a) { super(a); } }
    public static class CartNoteUpdatePayloadQuery extends CartPayloadQuery { CartNoteUpdatePayloadQuery(Map<String, Object> a) { super(a); } }
    public static class CartAttributesUpdatePayloadQuery extends CartPayloadQuery { CartAttributesUpdatePayloadQuery(Map<String, Object> a) { super(a); } }

    public static class CustomerAccessTokenCreatePayloadQuery extends Query {
        CustomerAccessTokenCreatePayloadQuery(Map<String, Object> args) { super(args); }

        public CustomerAccessTokenCreatePayloadQuery customerAccessToken() { return this; }
        public CustomerAccessTokenCreatePayloadQuery customerUserErrors() { return this; }
    }

    public static class CustomerCreatePayloadQuery extends Query {
        CustomerCreatePayloadQuery(Map<String, Object> args) { super(args); }

        public CustomerCreatePayloadQuery customerUserErrors() { return this; }
    }

    public static class OrderQuery extends Query {
        OrderQuery(Map<String, Object> args) { super(args); }

        public OrderQuery orderNumber() { return this; }
        public OrderQuery name() { return this; }
        public OrderQuery processedAt() { return this; }
        public OrderQuery email() { return this; }
        public OrderQuery phone() { return this; }
        public OrderQuery statusUrl() { return this; }
        public OrderQuery customerUrl() { return this; }
        public OrderQuery financialStatus() { return this; }
        public OrderQuery fulfillmentStatus() { return this; }
        public OrderQuery cancelReason() { return this; }
        public OrderQuery totals() { return this; }
        public OrderQuery shippingAddress() { return this; }
        public OrderQuery lineItems(OrderLineItemQueryDefinition d) { d.define(new OrderLineItemQuery(args)); return this; }
        public OrderQuery successfulFulfillments(OrderLineItemQueryDefinition d) { d.define(new OrderLineItemQuery(args)); return this; }
    }

    public static class CustomerQuery extends Query {
        CustomerQuery(Map<String, Object> args) { super(args); }

        public CustomerQuery id() { return this; }
        public CustomerQuery email() { return this; }
        public CustomerQuery firstName() { return this; }
        public CustomerQuery lastName() { return this; }
        public CustomerQuery phone() { return this; }

        /** The page of orders asked for is kept for the operation. */
        public CustomerQuery orders(OrdersArgumentsDefinition a, OrderConnectionQueryDefinition d) {
            OrdersArguments arguments = new OrdersArguments();
            a.define(arguments);
            // Only one orders page is kept per operation under this key; asking for orders twice
            // in one query keeps the last arguments.
            args.put("orders", arguments);
            d.define(new OrderConnectionQuery(args));
            return this;
        }

        public interface OrdersArgumentsDefinition { void define(OrdersArguments a); }

        public static class OrdersArguments {
            int first;
            String after;
            boolean reverse;

            public OrdersArguments first(Integer value) { first = value; return this; }
            public OrdersArguments after(String value) { after = value; return this; }
            public OrdersArguments reverse(Boolean value) { reverse = value; return this; }
        }
    }

    public static class OrderConnectionQuery extends Query {
        OrderConnectionQuery(Map<String, Object> args) { super(args); }

        public OrderConnectionQuery edges(OrderEdgeQueryDefinition d) { d.define(new OrderEdgeQuery(args)); return this; }
        public OrderConnectionQuery pageInfo(PageInfoQueryDefinition d) { d.define(new PageInfoQuery()); return this; }
    }

    public static class OrderEdgeQuery extends Query {
        OrderEdgeQuery(Map<String, Object> args) { super(args); }

        public OrderEdgeQuery cursor() { return this; }
        public OrderEdgeQuery node(OrderQueryDefinition d) { d.define(new OrderQuery(args)); return this; }
    }

    public static class PageInfoQuery {
        public PageInfoQuery hasNextPage() { return this; }
    }

    public static class OrderLineItemQuery extends Query {
        OrderLineItemQuery(Map<String, Object> args) { super(args); }

        public OrderLineItemQuery title() { return this; }
        public OrderLineItemQuery quantity() { return this; }
        public OrderLineItemQuery customAttributes() { return this; }
        public OrderLineItemQuery discountAllocations() { return this; }
        public OrderLineItemQuery variant(ProductVariantQueryDefinition d) { d.define(new ProductVariantQuery(args)); return this; }
    }

    // ---- inputs

    public static class CartInput {
        CartBuyerIdentityInput buyerIdentity;
        List<CartLineInput> lines;
        List<String> discountCodes;

        public CartBuyerIdentityInput getBuyerIdentity() { return buyerIdentity; }
        public void setBuyerIdentity(CartBuyerIdentityInput value) { buyerIdentity = value; }
        public List<CartLineInput> getLines() { return lines; }
        public void setLines(List<CartLineInput> value) { lines = value; }
        public List<String> getDiscountCodes() { return discountCodes; }
        public void setDiscountCodes(List<String> value) { discountCodes = value; }
    }

    public static class CartBuyerIdentityInput {
        String email;
        String customerAccessToken;
        CountryCode countryCode;

        public String getEmail() { return email; }
        public void setEmail(String value) { email = value; }
        public void setCustomerAccessToken(String value) { customerAccessToken = value; }
        public CountryCode getCountryCode() { return countryCode; }

        public CartBuyerIdentityInput setCountryCode(CountryCode value) {
            countryCode = value;
            return this;
        }
    }

    public static class CartLineInput {
        final ID merchandiseId;
        Integer quantity;
        Input<ID> sellingPlanId = Input.undefined();
        List<AttributeInput> attributes;

        public CartLineInput(ID merchandiseId) { this.merchandiseId = merchandiseId; }

        public Integer getQuantity() { return quantity; }
        public void setQuantity(Integer value) { quantity = value; }
        public Input<ID> getSellingPlanIdInput() { return sellingPlanId; }
        public void setSellingPlanIdInput(Input<ID> value) { sellingPlanId = value; }
        public void setAttributes(List<AttributeInput> value) { attributes = value; }
    }

    public static class CartLineUpdateInput {
        final ID id;
        Integer quantity;
        Input<ID> sellingPlanId = Input.undefined();
        List<AttributeInput> attributes;

        public CartLineUpdateInput(ID id) { this.id = id; }

        public Integer getQuantity() { return quantity; }
        public void setQuantity(Integer value) { quantity = value; }
        public Input<ID> getSellingPlanIdInput() { return sellingPlanId; }
        public void setSellingPlanIdInput(Input<ID> value) { sellingPlanId = value; }
        public List<AttributeInput> getAttributes() { return attributes; }
        public void setAttributes(List<AttributeInput> value) { attributes = value; }
    }

    public static class AttributeInput {
        final String key;
        final String value;

        public AttributeInput(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class ImageTransformInput {
        Integer maxWidth;
        Integer maxHeight;
        CropRegion crop;
        Integer scale;

        public ImageTransformInput setMaxWidth(Integer value) { maxWidth = value; return this; }
        public ImageTransformInput setMaxHeight(Integer value) { maxHeight = value; return this; }
        public ImageTransformInput setCrop(CropRegion value) { crop = value; return this; }
        public ImageTransformInput setScale(Integer value) { scale = value; return this; }
    }

    public static class HasMetafieldsIdentifier {
        final String namespace;
        final String key;

        public HasMetafieldsIdentifier(String namespace, String key) {
            this.namespace = namespace;
            this.key = key;
        }
    }

    public static class CustomerAccessTokenCreateInput {
        final String email;
        final String password;

        public CustomerAccessTokenCreateInput(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /** The same e-mail and password as a sign-in. */
    public static class CustomerCreateInput extends CustomerAccessTokenCreateInput {
        public CustomerCreateInput(String email, String password) { super(email, password); }
    }

    /** The @inContext directive: the country prices and availability are given for. */
    public static class InContextDirective extends Directive {
        public CountryCode country;
    }

    // ---- responses

    public interface Node { ID getId(); }

    public static class MoneyV2 {
        /**
         * The currency code is a plain String here, where the SDK's MoneyV2 gives a CurrencyCode
         * enum.
         */
        String amount;
        String currencyCode;

        public String getAmount() { return amount; }
        public String getCurrencyCode() { return currencyCode; }
    }

    public static class Image {
        ID id;
        String url;
        String altText;

        public ID getId() { return id; }
        public String getUrl() { return url; }
        public String getAltText() { return altText; }
    }

    public static class SelectedOption {
        String name;
        String value;

        public String getName() { return name; }
        public String getValue() { return value; }
    }

    public static class Attribute {
        String key;
        String value;

        public String getKey() { return key; }
        public String getValue() { return value; }
    }

    public static class Metafield {
        String namespace;
        String key;
        String value;

        public String getNamespace() { return namespace; }
        public String getKey() { return key; }
        public String getValue() { return value; }
    }

    public static class SellingPlan {
        ID id;
        String name;

        public ID getId() { return id; }
        public String getName() { return name; }
    }

    public static class SellingPlanOption {
    }

    public static class SellingPlanAllocation {
        SellingPlan sellingPlan;

        public SellingPlan getSellingPlan() { return sellingPlan; }
    }

    public static class Product implements Node {
        ID id;
        String title;
        String productType;
        String vendor;
        String handle;
        List<Image> images;
        List<ProductVariant> variants;
        List<Metafield> metafields;

        public ID getId() { return id; }
        public String getTitle() { return title; }
        public String getProductType() { return productType; }
        public String getVendor() { return vendor; }
        public String getHandle() { return handle; }
        public List<Image> getImages() { return images; }
        public List<ProductVariant> getVariants() { return variants; }
        public List<Metafield> getMetafields() { return metafields; }
    }

    public static class ProductVariant implements Node {
        ID id;
        String title;
        String sku;
        MoneyV2 price;
        MoneyV2 compareAtPrice;
        Boolean availableForSale;
        Integer quantityAvailable;
        Image image;
        Product product;
        List<SelectedOption> selectedOptions;

        public ID getId() { return id; }
        public String getTitle() { return title; }
        public String getSku() { return sku; }
        public MoneyV2 getPrice() { return price; }
        public MoneyV2 getCompareAtPrice() { return compareAtPrice; }
        public Boolean getAvailableForSale() { return availableForSale; }
        public Integer getQuantityAvailable() { return quantityAvailable; }
        public Image getImage() { return image; }
        public Product getProduct() { return product; }
        public List<SelectedOption> getSelectedOptions() { return selectedOptions; }
    }

    /** A discount's share of one line (cart or order). */
    public static class CartDiscountAllocation {
        String code;
        MoneyV2 discountedAmount;

        public String getCode() { return code; }
        public MoneyV2 getDiscountedAmount() { return discountedAmount; }
    }

    public static class CartLineCost {
        MoneyV2 amountPerQuantity;
        MoneyV2 compareAtAmountPerQuantity;
        MoneyV2 subtotalAmount;
        MoneyV2 totalAmount;

        public MoneyV2 getAmountPerQuantity() { return amountPerQuantity; }
        public MoneyV2 getCompareAtAmountPerQuantity() { return compareAtAmountPerQuantity; }
        public MoneyV2 getSubtotalAmount() { return subtotalAmount; }
        public MoneyV2 getTotalAmount() { return totalAmount; }
    }

    public static class CartLine {
        ID id;
        Integer quantity;
        ProductVariant merchandise;
        List<Attribute> attributes;
        CartLineCost cost;
        List<CartDiscountAllocation> discountAllocations;
        SellingPlanAllocation sellingPlanAllocation;

        public ID getId() { return id; }
        public Integer getQuantity() { return quantity; }
        public ProductVariant getMerchandise() { return merchandise; }
        public List<Attribute> getAttributes() { return attributes; }
        public CartLineCost getCost() { return cost; }
        public List<CartDiscountAllocation> getDiscountAllocations() { return discountAllocations; }
        public SellingPlanAllocation getSellingPlanAllocation() { return sellingPlanAllocation; }
    }

    public static class CartDiscountCode {
        String code;
        Boolean applicable;

        public String getCode() { return code; }
        public Boolean getApplicable() { return applicable; }
    }

    public static class CartCost {
        MoneyV2 subtotalAmount;
        MoneyV2 totalAmount;
        MoneyV2 totalTaxAmount;

        public MoneyV2 getSubtotalAmount() { return subtotalAmount; }
        public MoneyV2 getTotalAmount() { return totalAmount; }
        public MoneyV2 getTotalTaxAmount() { return totalTaxAmount; }
    }

    public static class CartBuyerIdentity {
        String email;
        CountryCode countryCode;

        public String getEmail() { return email; }
        public CountryCode getCountryCode() { return countryCode; }
    }

    public static class Cart implements Node {
        ID id;
        String checkoutUrl;
        String note;
        List<Attribute> attributes;
        List<CartLine> lines;
        CartCost cost;
        List<CartDiscountCode> discountCodes;
        CartBuyerIdentity buyerIdentity;

        public ID getId() { return id; }
        public String getCheckoutUrl() { return checkoutUrl; }
        public String getNote() { return note; }
        public List<Attribute> getAttributes() { return attributes; }
        public List<CartLine> getLines() { return lines; }
        public CartCost getCost() { return cost; }
        public List<CartDiscountCode> getDiscountCodes() { return discountCodes; }
        public CartBuyerIdentity getBuyerIdentity() { return buyerIdentity; }
    }

    public static class CartUserError {
        CartErrorCode code;
        String message;
        List<String> field;

        public CartErrorCode getCode() { return code; }
        public String getMessage() { return message; }
        public List<String> getField() { return field; }
    }

    /** What every cart mutation answers: the cart as it stands after it, and what was refused. */
    public static class CartPayload {
        Cart cart;
        List<CartUserError> userErrors = new ArrayList<>();

        public Cart getCart() { return cart; }
        public List<CartUserError> getUserErrors() { return userErrors; }
    }

    public static class CartCreatePayload extends CartPayload {}
    public static class CartLinesAddPayload extends CartPayload {}
    public static class CartLinesUpdatePayload extends CartPayload {}
    public static class CartLinesRemovePayload extends CartPayload {}
    public static class CartBuyerIdentityUpdatePayload extends CartPayload {}
    public static class CartDiscountCodesUpdatePayload extends CartPayload {}
    public static class CartNoteUpdatePayload extends CartPayload {}
    public static class CartAttributesUpdatePayload extends CartPayload {}

    public static class CustomerAccessToken {
        String accessToken;
        Date expiresAt;

        public String getAccessToken() { return accessToken; }
        public Date getExpiresAt() { return expiresAt; }
    }

    public static class CustomerUserError {
        CustomerErrorCode code;
        String message;

        public CustomerErrorCode getCode() { return code; }
        public String getMessage() { return message; }
    }

    public static class CustomerCreatePayload {
        List<CustomerUserError> customerUserErrors = new ArrayList<>();

        public List<CustomerUserError> getCustomerUserErrors() { return customerUserErrors; }
    }

    public static class CustomerAccessTokenCreatePayload {
        CustomerAccessToken customerAccessToken;
        List<CustomerUserError> customerUserErrors = new ArrayList<>();

        public CustomerAccessToken getCustomerAccessToken() { return customerAccessToken; }
        public List<CustomerUserError> getCustomerUserErrors() { return customerUserErrors; }
    }

    public static class MailingAddress {
        String firstName, lastName, address1, address2, city, province, country, zip, phone;

        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
        public String getAddress1() { return address1; }
        public String getAddress2() { return address2; }
        public String getCity() { return city; }
        public String getProvince() { return province; }
        public String getCountry() { return country; }
        public String getZip() { return zip; }
        public String getPhone() { return phone; }
    }

    public static class OrderLineItem {
        String title;
        Integer quantity;
        ProductVariant variant;
        List<Attribute> customAttributes;
        List<CartDiscountAllocation> discountAllocations;

        public String getTitle() { return title; }
        public Integer getQuantity() { return quantity; }
        public ProductVariant getVariant() { return variant; }
        public List<Attribute> getCustomAttributes() { return customAttributes; }
        public List<CartDiscountAllocation> getDiscountAllocations() { return discountAllocations; }
    }

    public static class Fulfillment {
        String trackingUrl;
        List<OrderLineItem> lineItems;

        public String getTrackingUrl() { return trackingUrl; }
        public List<OrderLineItem> getLineItems() { return lineItems; }
    }

    public static class Order implements Node {
        ID id;
        Integer orderNumber;
        String name, email, phone, statusUrl, customerUrl, financialStatus, fulfillmentStatus, cancelReason;
        Date processedAt;
        MoneyV2 subtotalPrice, totalTax, totalShippingPrice, totalPrice;
        MailingAddress shippingAddress;
        List<OrderLineItem> lineItems;
        List<Fulfillment> successfulFulfillments;

        public ID getId() { return id; }
        public Integer getOrderNumber() { return orderNumber; }
        public String getName() { return name; }
        public String getEmail() { return email; }
        public String getPhone() { return phone; }
        public String getStatusUrl() { return statusUrl; }
        public String getCustomerUrl() { return customerUrl; }
        public String getFinancialStatus() { return financialStatus; }
        public String getFulfillmentStatus() { return fulfillmentStatus; }
        public String getCancelReason() { return cancelReason; }
        public Date getProcessedAt() { return processedAt; }
        public MoneyV2 getSubtotalPrice() { return subtotalPrice; }
        public MoneyV2 getTotalTax() { return totalTax; }
        public MoneyV2 getTotalShippingPrice() { return totalShippingPrice; }
        public MoneyV2 getTotalPrice() { return totalPrice; }
        public MailingAddress getShippingAddress() { return shippingAddress; }
        public List<OrderLineItem> getLineItems() { return lineItems; }
        public List<Fulfillment> getSuccessfulFulfillments() { return successfulFulfillments; }
    }

    public static class Customer implements Node {
        ID id;
        String email, firstName, lastName, phone;
        OrderConnection orders;

        public ID getId() { return id; }
        public String getEmail() { return email; }
        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
        public String getPhone() { return phone; }
        public OrderConnection getOrders() { return orders; }
    }

    public static class OrderConnection {
        List<OrderEdge> edges = new ArrayList<>();
        PageInfo pageInfo = new PageInfo();

        public List<OrderEdge> getEdges() { return edges; }
        public PageInfo getPageInfo() { return pageInfo; }
    }

    public static class OrderEdge {
        String cursor;
        Order node;

        public String getCursor() { return cursor; }
        public Order getNode() { return node; }
    }

    public static class PageInfo {
        Boolean hasNextPage = false;

        public Boolean getHasNextPage() { return hasNextPage; }
    }

    public static class Mutation {
        final Map<String, Object> data = new HashMap<>();

        public CartCreatePayload getCartCreate() { return (CartCreatePayload) data.get("cartCreate"); }
        public CartLinesAddPayload getCartLinesAdd() { return (CartLinesAddPayload) data.get("cartLinesAdd"); }
        public CartLinesUpdatePayload getCartLinesUpdate() { return (CartLinesUpdatePayload) data.get("cartLinesUpdate"); }
        public CartLinesRemovePayload getCartLinesRemove() { return (CartLinesRemovePayload) data.get("cartLinesRemove"); }
        public CartBuyerIdentityUpdatePayload getCartBuyerIdentityUpdate() { return (CartBuyerIdentityUpdatePayload) data.get("cartBuyerIdentityUpdate"); }
        public CartDiscountCodesUpdatePayload getCartDiscountCodesUpdate() { return (CartDiscountCodesUpdatePayload) data.get("cartDiscountCodesUpdate"); }
        public CartNoteUpdatePayload getCartNoteUpdate() { return (CartNoteUpdatePayload) data.get("cartNoteUpdate"); }
        public CartAttributesUpdatePayload getCartAttributesUpdate() { return (CartAttributesUpdatePayload) data.get("cartAttributesUpdate"); }
        public CustomerAccessTokenCreatePayload getCustomerAccessTokenCreate() { return (CustomerAccessTokenCreatePayload) data.get("customerAccessTokenCreate"); }
        public CustomerCreatePayload getCustomerCreate() { return (CustomerCreatePayload) data.get("customerCreate"); }
    }

    public static class QueryRoot {
        final Map<String, Object> data = new HashMap<>();

        public Cart getCart() { return (Cart) data.get("cart"); }
        public Node getNode() { return (Node) data.get("node"); }
        public Customer getCustomer() { return (Customer) data.get("customer"); }
        @SuppressWarnings("unchecked")
        public List<Node> getNodes() { return (List<Node>) data.get("nodes"); }
    }
}
